/*
 * Exercises SimplePlayer through the application's audio manager: loading, buffering and error
 * reports, freezing, audio focus, media buttons and MediaService actions. Before each test a
 * listener subscribes and records load events, new state names, error messages and "reset" in a
 * shared list; play and awaitPlayingAgain wait for Playing and clear the list so each check sees
 * only later events. state and media read the player's private fields. Tests that change the SDK
 * clear the audio manager registry first and restore SDK 35 in finally.
 */
package com.lanrovia.mobile.android.audio;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.view.KeyEvent;

import com.lanrovia.mobile.android.AppTestCase;
import com.lanrovia.mobile.android.app.radioid.AudioApplication;
import com.lanrovia.mobile.android.domain.RadioStation;
import com.lanrovia.mobile.android.domain.Track;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestCase {

    private final AudioApplication app = (AudioApplication) RuntimeEnvironment.getApplication();

    /**
     * Callbacks can come from the player's threads while await reads the list, so it must allow
     * concurrent access.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private SimplePlayer player;

    @Before
    public void listen() {
        // The cast assumes the default audio manager uses SimplePlayer, whose private fields the
        // helpers read.
        player = (SimplePlayer) app.getAudioManager().getPlayer();
        player.subscribe(new AbstractPlayerEventsListener() {
            @Override
            public void onTrackLoaded(Track track) {
                events.add("loaded");
            }

            @Override
            public void onPlayerStateChanged(PlayerState previousState, PlayerState newState) {
                events.add(newState.name());
            }

            @Override
            public void onErrorOccurred(String error) {
                events.add(error);
            }

            @Override
            public void onErrorReset(PlayerState previousState, PlayerState newState) {
                events.add("reset");
            }
        });
    }

    private PlayerState state() {
        return ReflectionHelpers.getField(player, "state");
    }

    private MediaPlayer media() {
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private void play() throws Exception {
        // next(true) starts loading; the wait then covers the load from Pending to Playing.
        player.next(true);
        await(() -> state() == PlayerState.Playing);
        events.clear();
    }

    private void awaitPlayingAgain() throws Exception {
        await(() -> events.contains("loaded") && state() == PlayerState.Playing);
        events.clear();
    }

    private void press(int action, int keyCode) throws Exception {
        // Setting the package keeps the broadcast inside the application, where its media-button
        // receiver handles it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        device.idle();
    }

    @Test
    public void aLoadingPlayerIgnoresPauseOrResumeAndSafeNext() throws Exception {
        player.next(true);
        // Polls up to 5 s until the track has loaded, without failing, so the player is caught
        // still pending.
        for (int wait = 0; wait < 50 && !events.contains("loaded"); wait++) {
            Thread.sleep(100);
        }
        assertEquals(PlayerState.Pending, state());
        player.pauseOrResume();
        player.safeNext();
        Thread.sleep(300);
        // Pause or resume and safeNext while pending add no event and start no second load.
        assertEquals(Collections.singletonList("loaded"), events);
        await(() -> state() == PlayerState.Playing);
        assertEquals(1, Collections.frequency(events, "loaded"));
    }

    @Test
    public void bufferingStartIsReportedSoftlyAndBufferingEndClearsTheErrorCount() throws Exception {
        play();
        shadowOf(media()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // A second buffering start while the first is pending must not add a report or a retry.
        shadowOf(media()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // 2.5 s passes the 2 s delay of the first report, so a retry would show as another event.
        device.waitFor(java.time.Duration.ofMillis(2500));
        assertEquals("one report and no retry", 1, events.size());
        assertTrue(events.get(0).endsWith("in 2 s..."));

        shadowOf(media()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        // Buffering end must clear the error count and report a reset, leaving the player playing.
        assertTrue(events.contains("reset"));
        assertEquals(PlayerState.Playing, state());
        shadowOf(media()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the reset the next error is again the first: its delay is 2 s rather than 4.
        assertTrue(events.get(events.size() - 1).endsWith("in 2 s..."));
    }

    @Test
    public void freezePausesOnlyAPlayingPlayerAndUnfreezeResumesOnlyThatOne() throws Exception {
        play();
        player.freeze();
        // Freezing a playing player pauses it; unfreezing must reload and play again.
        assertEquals(PlayerState.Paused, state());
        player.unfreeze();
        awaitPlayingAgain();

        // A user pause comes first, so freeze and unfreeze must leave the player paused without a
        // load.
        player.pauseOrResume();
        player.freeze();
        player.unfreeze();
        device.waitFor(java.time.Duration.ofMillis(500));
        assertEquals(PlayerState.Paused, state());
        assertFalse(events.contains("loaded"));
    }

    @Test
    public void audioFocusLossPausesThePlayerAndUnbindsTheMediaServiceUntilGain() throws Exception {
        // Runs pending work so MediaService is bound before focus is lost.
        device.idle();
        play();
        // The listener of the last focus request is the one the audio manager registered.
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getAudioManager().getSystemAudioManager())
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        device.idle();
        assertEquals(PlayerState.Paused, state());
        // Losing focus must unbind MediaService, so the session is gone until focus returns.
        assertNull(app.getMediaSession());

        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        device.idle();
        awaitPlayingAgain();
        assertNotNull(app.getMediaSession());
    }

    @Test
    public void olderAudioManagersFreezeThePlayerOnFocusLossAndUnfreezeItOnGain() {
        // The provider loads at once a fixed track, so no network is involved.
        TrackProvider provider = (current, listener) -> listener.onLoaded(new Track(1L, "http://radio.test/", "Test", null,
                Collections.emptyList(), null, null, new RadioStation(1L, "Test", null, null, null, null, null, 0.0)));
        try {
            for (int sdk : new int[]{19, 13}) {
                // Clears the registry so getAudioManager builds a new manager for the SDK set
                // next.
                endProcess();
                setSdk(sdk);
                AudioManager manager = AudioManagerRegistry.getAudioManager(app, provider, true);
                assertEquals(sdk == 19 ? IceCreamSandwichAudioManager.class : LegacyAudioManager.class, manager.getClass());
                android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf(manager.getSystemAudioManager())
                        .getLastAudioFocusRequest().listener;
                // A transient loss must set the player's private frozen flag and gain must clear
                // it.
                focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                assertTrue(ReflectionHelpers.getField(manager.getPlayer(), "frozen"));
                focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
                assertFalse(ReflectionHelpers.getField(manager.getPlayer(), "frozen"));
            }
        } finally {
            setSdk(35);
        }
    }

    @Test
    public void mediaButtonsReachThePlayerOnKeyUp() throws Exception {
        play();
        // Key down is ignored: the player is still playing.
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.Playing, state());
        // Key up of the pause key pauses.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlayerState.Paused, state());
        // The receiver also takes intents whose action names a command, such as "Play" and "Next".
        app.sendBroadcast(new Intent("Play").setComponent(new ComponentName(app, MediaButtonReceiver.class)));
        awaitPlayingAgain();

        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        awaitPlayingAgain();
        app.sendBroadcast(new Intent("Next").setComponent(new ComponentName(app, MediaButtonReceiver.class)));
        awaitPlayingAgain();
        // Stop produces no listener event.
        app.sendBroadcast(new Intent("Stop").setComponent(new ComponentName(app, MediaButtonReceiver.class)));
        device.idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void mediaServiceTurnsItsActionsAndSessionKeysIntoPlayerCalls() throws Exception {
        device.idle();
        play();
        // The running MediaService instance, so its onStartCommand can be called directly.
        MediaService service = (MediaService) device.runningServices().get(new ComponentName(app, MediaService.class));
        service.onStartCommand(new Intent(MediaAction.Pause.name()), 0, 1);
        device.idle();
        assertEquals(PlayerState.Paused, state());
        service.onStartCommand(new Intent(MediaAction.Play.name()), 0, 2);
        awaitPlayingAgain();
        service.onStartCommand(new Intent(MediaAction.Next.name()), 0, 3);
        awaitPlayingAgain();
        // An action the service does not handle must change nothing.
        service.onStartCommand(new Intent("Rewind"), 0, 4);
        device.idle();
        assertTrue(events.isEmpty());

        MediaSession session = app.getMediaSession();
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Calls MediaSession's private dispatchMediaButton with this process as sender, as the
        // system would for a media key.
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo(app.getPackageName(), Process.myPid(), Process.myUid())),
                ClassParameter.from(Intent.class, key));
        device.idle();
        // The play or pause key toggles the playing player to paused.
        assertEquals(PlayerState.Paused, state());
    }
}
