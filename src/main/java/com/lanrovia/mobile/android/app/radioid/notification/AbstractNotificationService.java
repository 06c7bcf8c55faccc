/*
 * Base for notification services that gates each public NotificationService call on the running
 * API level. Each final, synchronized method passes Build.VERSION.SDK_INT to
 * isAndroidVersionSupported. On false it returns silently; otherwise it calls the matching hook.
 * Hook calls made through these methods are serialized on the instance.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import android.os.Build;

import com.lanrovia.mobile.android.audio.PlayerState;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

abstract class AbstractNotificationService implements NotificationService {
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Receives the current SDK level; returning false turns the public call into a no-op.
     */
    protected abstract boolean isAndroidVersionSupported(int apiLevel);

    protected abstract void setMediaSourceImpl(String mediaSource);

    protected abstract void setTitleImpl(String title);

    protected abstract void setStateImpl(PlayerState state);

    protected abstract void resetImpl();

    @Override
    public final synchronized void setMediaSource(String mediaSource) {
        if (!isAndroidVersionSupported(Build.VERSION.SDK_INT)) {
            return;
        }
        setMediaSourceImpl(mediaSource);
    }

    @Override
    public final synchronized void setState(PlayerState state) {
        if (!isAndroidVersionSupported(Build.VERSION.SDK_INT)) {
            return;
        }
        setStateImpl(state);
    }

    @Override
    public final synchronized void reset() {
        if (!isAndroidVersionSupported(Build.VERSION.SDK_INT)) {
            return;
        }
        resetImpl();
    }

    @Override
    public final synchronized void setTitle(String title) {
        if (!isAndroidVersionSupported(Build.VERSION.SDK_INT)) {
            return;
        }
        setTitleImpl(title);
    }

}
