/*
 * Application base that an app extends to expose the pieces its audio playback shares:
 * notification icon ids, the media session, the notification service, the audio manager, and the
 * activity class used as the main screen.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.app.Activity;
import android.app.Application;
import android.media.session.MediaSession;

import com.lanrovia.mobile.android.app.radioid.notification.NotificationService;
import com.lanrovia.mobile.android.audio.AudioManager;
import com.lanrovia.mobile.android.core.Named;

public abstract class AudioApplication extends Application implements Named {

    public abstract int getSmallNotificationIconId();

    public abstract int getLargeNotificationIconId();

    public abstract MediaSession getMediaSession();

    public abstract NotificationService getNotificationService();

    public abstract AudioManager getAudioManager();

    public abstract Class<? extends Activity> getMainActivityType();

}
