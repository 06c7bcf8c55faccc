/*
 * Posts the app's media notification on API 21 and later using the platform MediaStyle, driven by
 * station name, track title and player state. Each setter stores its value and calls refresh.
 * refresh derives the titles and writes them as title and album metadata into the application's
 * MediaSession. It links the style to that session's token and adds at most one play or pause
 * action that starts MediaService. The notification is posted under a fixed ID, so each refresh
 * replaces the last one, and reset cancels it. The constructor calls refresh directly, so a
 * Buffering notification appears on creation.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.lanrovia.mobile.android.app.radioid.AudioApplication;
import com.lanrovia.mobile.android.audio.MediaAction;
import com.lanrovia.mobile.android.audio.MediaService;
import com.lanrovia.mobile.android.audio.PlayerState;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopNotificationService extends AbstractNotificationService {
    /**
     * Shared by notify and cancel, so there is only one notification.
     */
    private static final int ID = 1;

    /**
     * Replaces the second line whenever state is Pending.
     */
    private static String PENDING_SECONDARY_TITLE = "Buffering...";

    private final AudioApplication audioApplication;
    private final Class<? extends Activity> mainActivityType;
    private final Resources resources;

    private String mediaSource;
    private String trackTitle;
    /**
     * Starts as Pending, so the first notification has no action and shows the buffering text.
     */
    private PlayerState state;

    public LollipopNotificationService(AudioApplication audioApplication) {
        this.state = PlayerState.Pending;

        // Validate.notNull throws NullPointerException with the message. Fields are set only after
        // all checks pass.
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
        // Unlike the IceCreamSandwich variant, this uses the level passed in by the base class.
        if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
            log.warn("Notifications are not supported (Android version < 5.0)");
            return false;
        }
        return true;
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
        // Only the notification is cancelled; no audio manager is released here.
        NotificationManagerCompat.from(audioApplication).cancel(ID);
    }

    @SuppressWarnings("deprecation")
    private synchronized void refresh() {
        log.debug("Media source: %s", mediaSource);
        log.debug("Track title: %s", trackTitle);

        // Example: blank mediaSource, state Paused and track "Song" give the application name over
        // "Song". With state Pending the second line becomes "Buffering...".
        String primaryTitle = StringUtils.isNotBlank(mediaSource) ? mediaSource : audioApplication.getName();
        String secondaryTitle = state != PlayerState.Pending
                ? (StringUtils.isNotBlank(trackTitle) ? trackTitle : audioApplication.getName())
                : PENDING_SECONDARY_TITLE;

        Intent resultIntent = new Intent(audioApplication, mainActivityType);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(audioApplication, 0,
                                                                      resultIntent,
                                                                      PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(resources, audioApplication.getLargeNotificationIconId());

        Notification.Builder builder = new Notification.Builder(audioApplication)
                .setSmallIcon(audioApplication.getSmallNotificationIconId()).setContentTitle(primaryTitle)
                .setContentText(secondaryTitle).setLargeIcon(largeIcon).setWhen(0).setContentIntent(resultPendingIntent)
                .setOngoing(state == PlayerState.Playing).setVisibility(Notification.VISIBILITY_PUBLIC);

        Notification.MediaStyle style = new Notification.MediaStyle();

        // Without a session, neither metadata nor a session token is set, and the notification is
        // still posted with its plain MediaStyle.
        MediaSession mediaSession = audioApplication.getMediaSession();
        if (mediaSession != null) {
            mediaSession.setMetadata(new MediaMetadata.Builder()
                                             .putString(MediaMetadata.METADATA_KEY_TITLE, primaryTitle)
                                             .putString(MediaMetadata.METADATA_KEY_ALBUM, secondaryTitle)
                                             .build());
            style.setMediaSession(mediaSession.getSessionToken());
        }

        log.debug("State: %s", state);
        log.debug("Media session: %s", mediaSession);

        // Paused adds a Play action with the play icon and Playing adds a Pause action with the
        // pause icon. Pending adds nothing. Index 0 in setShowActionsInCompactView refers to that
        // single action, which is why it is set only in this branch.
        switch (state) {
            case Playing:
            case Paused:
                int iconId = state == PlayerState.Paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
                String actionName = state == PlayerState.Paused ? MediaAction.Play.name() : MediaAction.Pause.name();
                builder.addAction(generateAction(iconId, actionName, actionName));
                style.setShowActionsInCompactView(0);
        }

        builder.setStyle(style);
        Notification notification = builder.build();

        if (notification != null) {
            // Copies the collapsed view into the expanded slot, so expanding the notification
            // shows the same layout.
            notification.bigContentView = notification.contentView;
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(audioApplication);
            managerCompat.notify(ID, notification);
        }
    }

    /**
     * The action name is both the button title and the intent action, e.g. "Pause". With request
     * code 0, Play and Pause PendingIntents stay distinct only because Intent equality compares
     * the action.
     */
    private Notification.Action generateAction(int icon, String title, String action) {
        Intent intent = new Intent(audioApplication, MediaService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(audioApplication, 0, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }
}
