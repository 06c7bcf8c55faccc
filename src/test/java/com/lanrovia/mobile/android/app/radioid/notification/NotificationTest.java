/*
 * Checks the notification and lock-screen behaviour that follows the player, on the default SDK
 * and after setSdk lowers Build.VERSION.SDK_INT. posted reads notification id 1 through the shadow
 * NotificationManager and text reads its body. Tests at a lower SDK call endProcess and build a
 * fresh Radioid so the audio manager is made for that SDK, and restore SDK 35 in finally so later
 * tests run on the default.
 */
package com.lanrovia.mobile.android.app.radioid.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrovia.mobile.android.AppTestCase;
import com.lanrovia.mobile.android.app.radioid.AudioApplication;
import com.lanrovia.mobile.android.app.radioid.MainActivity;
import com.lanrovia.mobile.android.app.radioid.R;
import com.lanrovia.mobile.android.app.radioid.Radioid;
import com.lanrovia.mobile.android.audio.MediaService;
import com.lanrovia.mobile.android.audio.PlayerState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestCase {

    private final AudioApplication app = (AudioApplication) RuntimeEnvironment.getApplication();

    private Notification posted() {
        // Id 1 is the notification the player posts; this gives null when none is showing.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so comparisons never throw.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void mediaNotificationShowsTheStationAndOnePlayOrPauseActionThatDrivesThePlayer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before anything plays, the notification text is the application name.
        await(() -> "Radioid".equals(text(posted())));
        activity.findViewById(R.id.play_button).performClick();
        // While buffering, the text reads "Buffering..." and the notification has no actions.
        await(() -> "Buffering...".equals(text(posted())) && posted().actions == null);

        await(() -> posted().actions != null && "Pause".equals(posted().actions[0].title));
        String station = ((TextView) activity.findViewById(R.id.radio_provider)).getText().toString();
        assertEquals(station, String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Radioid", text(posted()));
        assertEquals(1, posted().actions.length);
        assertNotNull(posted().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // The saved intent of the action's PendingIntent shows which component the tap starts.
        Intent pause = shadowOf(posted().actions[0].actionIntent).getSavedIntent();
        assertEquals(MediaService.class.getName(), pause.getComponent().getClassName());
        // Delivers the pause intent to MediaService as a start command would, so the action
        // toggles to Play.
        device.startCommand(pause);
        device.idle();
        assertEquals("Play", posted().actions[0].title);
    }

    @Test
    public void iceCreamSandwichNotificationAndLockScreenFollowThePlayer() throws Exception {
        setSdk(19);
        try {
            // Clears the audio manager left from the default SDK so the new application makes one
            // for SDK 19.
            endProcess();
            Radioid radioid = attach(new Radioid());
            radioid.onCreate();
            NotificationService service = radioid.getNotificationService();
            assertTrue(service instanceof IceCreamSandwichNotificationService);
            service.setMediaSource("KFJC");
            service.setTitle("Night Drive");
            service.setState(PlayerState.Playing);
            // Inflates the RemoteViews layout to read the texts and visibility it sets.
            View content = posted().contentView.apply(app, new FrameLayout(app));
            assertEquals("KFJC", ((TextView) content.findViewById(R.id.txt_notify_title)).getText().toString());
            assertEquals("Night Drive", ((TextView) content.findViewById(R.id.txt_notify)).getText().toString());
            assertEquals(View.VISIBLE, content.findViewById(R.id.notification_buttons).getVisibility());
            // RemoteControlClient keeps the lock-screen state in its private mPlaybackState field.
            RemoteControlClient client = ReflectionHelpers.getField(radioid.getAudioManager(), "remoteControlClient");
            assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));

            // Screen off must set the lock-screen state to buffering while playing.
            radioid.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            device.idle();
            assertEquals(RemoteControlClient.PLAYSTATE_BUFFERING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
            // A snapshot of live threads before screen on, for the thread check after it.
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            radioid.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            await(() -> RemoteControlClient.PLAYSTATE_PLAYING == (int) ReflectionHelpers.getField(client, "mPlaybackState"));
            // The thread that ran the refresh ends with it.
            await(() -> threads.containsAll(Thread.getAllStackTraces().keySet()));

            service.setState(PlayerState.Pending);
            content = posted().contentView.apply(app, new FrameLayout(app));
            assertEquals("Buffering...", ((TextView) content.findViewById(R.id.txt_notify)).getText().toString());
            // A pending player hides the notification buttons and shows "Buffering...".
            assertEquals(View.GONE, content.findViewById(R.id.notification_buttons).getVisibility());
            service.reset();
            // reset removes the notification.
            assertNull(posted());
        } finally {
            // Restores SDK 35 even when an assertion fails, so later tests see the default.
            setSdk(35);
        }
    }

    @Test
    public void notificationServiceIsChosenByAndroidVersion() {
        // At the default SDK the Lollipop service is chosen, at 19 the Ice Cream Sandwich one, at
        // 13 the fake one.
        assertTrue(NotificationManager.getNotificationService(app) instanceof LollipopNotificationService);
        try {
            setSdk(19);
            assertTrue(NotificationManager.getNotificationService(attach(new Radioid())) instanceof IceCreamSandwichNotificationService);
            setSdk(13);
            assertTrue(NotificationManager.getNotificationService(attach(new Radioid())) instanceof FakeNotificationService);
        } finally {
            setSdk(35);
        }
    }

    @Test
    public void removingTheTaskClearsTheNotificationAndReleasesTheMediaSession() throws Exception {
        // A paused player posts the notification; idle runs pending main-looper work.
        app.getNotificationService().setState(PlayerState.Paused);
        device.idle();
        assertNotNull(posted());
        assertNotNull(app.getMediaSession());
        // Removing the task must both clear the notification and release the media session.
        device.removeTask();
        assertNull(posted());
        assertNull(app.getMediaSession());
    }
}
