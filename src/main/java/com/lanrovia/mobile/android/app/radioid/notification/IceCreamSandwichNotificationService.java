/*
 * Posts the app's single media notification on API 14 to 20 from three values: station name, track
 * title and player state. Each setter stores its value and calls refresh. refresh derives the two
 * display titles and builds a custom RemoteViews layout with a play button wired to the audio
 * manager's media-button intent. It also mirrors the titles and state into the
 * IceCreamSandwichAudioManager. It posts under a fixed ID, so each refresh replaces the previous
 * notification. reset cancels that notification and releases the audio manager. The constructor
 * calls refresh directly, so a notification is posted as soon as the service is created.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lanrovia.mobile.android.app.radioid.AudioApplication;
import com.lanrovia.mobile.android.app.radioid.R;
import com.lanrovia.mobile.android.audio.AudioManager;
import com.lanrovia.mobile.android.audio.IceCreamSandwichAudioManager;
import com.lanrovia.mobile.android.audio.PlayerState;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

class IceCreamSandwichNotificationService extends AbstractNotificationService {
    /**
     * The same ID is used by notify and cancel, so there is only ever one notification from this
     * service.
     */
    private static final int ID = 1;

    /**
     * Shown as the second line whenever state is Pending, whatever the track title.
     */
    private static String PENDING_SECONDARY_TITLE = "Buffering...";

    private final AudioApplication audioApplication;
    private final Class<? extends Activity> mainActivityType;
    private final Resources resources;

    private String mediaSource;
    private String trackTitle;
    /**
     * Starts as Pending, so the first notification shows the buffering text and hides the buttons.
     */
    private PlayerState state;

    public IceCreamSandwichNotificationService(AudioApplication audioApplication) {
        this.state = PlayerState.Pending;

        // Validate.notNull throws NullPointerException with the given message. Fields are assigned
        // only after all three checks pass.
        Validate.notNull(audioApplication, "Audio application not provided");
        Class<? extends Activity> mainActivityType = audioApplication.getMainActivityType();
        Validate.notNull(mainActivityType, "Main activity type not provided");
        Resources resources = audioApplication.getResources();
        Validate.notNull(resources, "Resources not provided");

        this.audioApplication = audioApplication;
        this.mainActivityType = mainActivityType;
        this.resources = resources;

        refresh();
    }

    @Override
    protected boolean isAndroidVersionSupported(int apiLevel) {
        // The check reads Build.VERSION.SDK_INT directly rather than the apiLevel argument; the
        // base class passes the same value. Each rejected call logs a warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        log.warn("%s (%s)", "Notifications are not supported", "Android version < 4.0 or >= 5.0");
        return false;
    }

    @Override
    protected final void setMediaSourceImpl(String mediaSource) {
        this.mediaSource = mediaSource;
        refresh();
    }

    @Override
    protected void setTitleImpl(String title) {
        this.trackTitle = title;
        refresh();
    }

    @Override
    protected void setStateImpl(PlayerState state) {
        this.state = state;
        refresh();
    }

    @Override
    protected void resetImpl() {
        // The notification is cancelled first. The audio manager is released only when it is the
        // IceCreamSandwich type.
        NotificationManagerCompat.from(audioApplication).cancel(ID);
        IceCreamSandwichAudioManager audioManager = getIceCreamSandwichAudioManager();
        if (audioManager != null) {
            audioManager.release();
        }
    }

    @SuppressWarnings("deprecation")
    synchronized void refresh() {
        log.debug("Media source: %s", mediaSource);
        log.debug("Track title: %s", trackTitle);

        // Example: mediaSource "Station A", state Playing, blank track title gives "Station A"
        // over the application name. With state Pending the second line is "Buffering..." instead.
        String primaryTitle = StringUtils.isNotBlank(mediaSource) ? mediaSource : audioApplication.getName();
        String secondaryTitle = state != PlayerState.Pending
                ? (StringUtils.isNotBlank(trackTitle) ? trackTitle : audioApplication.getName())
                : PENDING_SECONDARY_TITLE;

        Intent resultIntent = new Intent(audioApplication, mainActivityType);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // on each refresh.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(audioApplication, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(resources, audioApplication.getLargeNotificationIconId());

        // setWhen(0) hides a changing timestamp. The notification is ongoing only while Playing,
        // so it can be dismissed when paused or pending. Public visibility shows its content on
        // the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(audioApplication)
                .setSmallIcon(audioApplication.getSmallNotificationIconId()).setContentTitle(primaryTitle)
                .setContentText(secondaryTitle).setLargeIcon(largeIcon).setWhen(0).setContentIntent(resultPendingIntent)
                .setOngoing(state == PlayerState.Playing).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // This same RemoteViews object is filled in below, after build() but before notify, by
        // setting its texts and buttons.
        RemoteViews remoteViews = new RemoteViews(audioApplication.getPackageName(), R.layout.notification);
        builder.setContent(remoteViews);

        Notification notification = builder.build();

        // Keeps the audio manager's text and state in step with what the notification shows.
        IceCreamSandwichAudioManager audioManager = getIceCreamSandwichAudioManager();
        if (audioManager != null) {
            audioManager.updateText(primaryTitle, secondaryTitle);
            audioManager.updateState(state);
        }
        remoteViews.setTextViewText(R.id.txt_notify_title, primaryTitle);
        remoteViews.setTextViewText(R.id.txt_notify, secondaryTitle);

        // Playing and Paused show the button row: Paused shows the play icon and Playing shows the
        // pause icon. Either way the click sends the "Play" media-button intent, attached only
        // when an audio manager was found. Pending hides the row.
        switch (state) {
            case Playing:
            case Paused:
                remoteViews.setInt(R.id.notification_buttons, "setVisibility", View.VISIBLE);
                if (audioManager != null) {
                    remoteViews.setOnClickPendingIntent(R.id.btn_notification_play,
                                                        audioManager.getMediaButtonPendingIntent("Play"));
                }
                remoteViews.setImageViewResource(R.id.btn_notification_play,
                                                 state == PlayerState.Paused ? R.drawable.icon_notify_play : R.drawable.icon_notify_pause);
                break;
            case Pending:
                remoteViews.setInt(R.id.notification_buttons, "setVisibility", View.GONE);
        }

        if (notification != null) {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(audioApplication);
            managerCompat.notify(ID, notification);
        }
    }

    /**
     * Sets the audio manager's state to Pending without rebuilding or reposting the notification.
     */
    synchronized void lockScreenControls() {
        IceCreamSandwichAudioManager audioManager = getIceCreamSandwichAudioManager();
        if (audioManager != null) {
            audioManager.updateState(PlayerState.Pending);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private IceCreamSandwichAudioManager getIceCreamSandwichAudioManager() {
        AudioManager audioManager = audioApplication.getAudioManager();
        if (audioManager == null) {
            log.warn("Audio manager is not found");
            return null;
        }
        if (!(audioManager instanceof IceCreamSandwichAudioManager)) {
            log.warn("Expected %s audio manager, but received %s",
                     IceCreamSandwichAudioManager.class, audioManager.getClass());
            return null;
        }
        return (IceCreamSandwichAudioManager) audioManager;
    }

}
