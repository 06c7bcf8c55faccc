/*
 * No-op notification service that accepts every API level and only logs each call at info level,
 * letting a caller hold a service that shows nothing.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import com.lanrovia.mobile.android.audio.PlayerState;

class FakeNotificationService extends AbstractNotificationService {
    @Override
    protected void setMediaSourceImpl(String mediaSource) {
        log.info("Not implemented => setMediaSource(): %s", mediaSource);
    }

    @Override
    protected void setTitleImpl(String title) {
        log.info("Not implemented => setTitle(): %s", title);
    }

    @Override
    protected void setStateImpl(PlayerState state) {
        log.info("Not implemented => setState(): %s", state);
    }

    @Override
    protected void resetImpl() {
        log.info("Not implemented => reset()");
    }

    @Override
    protected boolean isAndroidVersionSupported(int apiLevel) {
        return true;
    }
}
