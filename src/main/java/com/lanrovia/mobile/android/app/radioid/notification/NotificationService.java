/*
 * Contract for pushing player state, title and media source into a notification, and for clearing
 * it with reset.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import com.lanrovia.mobile.android.audio.PlayerState;

public interface NotificationService {
    void setState(PlayerState state);
    void setTitle(String title);
    void setMediaSource(String mediaSource);

    void reset();
}
