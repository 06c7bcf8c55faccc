/*
 * Runs a bound Android service that owns one MediaSession and routes media commands to a Player
 * supplied by a client. Binding creates the session and returns an Adapter through which the
 * client sets the player, reads the session or rebuilds it; unbinding or task removal releases it.
 * Start commands whose action names a MediaAction, and hardware media buttons, both end in the
 * MediaSessionHandler callbacks, which forward to the player. Session creation, release and
 * command handling all lock on the service instance, so they never interleave.
 */
package com.lanrovia.mobile.android.audio;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.IBinder;
import android.view.KeyEvent;

import com.lanrovia.mobile.android.core.Named;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class MediaService extends Service {
    /**
     * Session tag used when the Application does not implement Named.
     */
    private static final String DefaultMediaSessionName = "Lanrovia";

    protected final Log log = LogFactory.getLog(getClass());
    private final Adapter adapter = new Adapter();
    /**
     * Registered as the callback on every session initialize builds, so this one handler outlives
     * each rebuilt session.
     */
    private final MediaSessionHandler mediaSessionHandler = new MediaSessionHandler();

    private MediaSession mediaSession;
    private MediaController mediaController;
    /**
     * Set only through Adapter.setPlayer; while it is null the callbacks log and leave playback
     * alone.
     */
    private Player player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("Command received");

        // Before a bind the controller is null and handle drops the command, so start commands
        // take effect only while a session exists.
        handle(intent);

        log.debug("Command handled");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.debug("Binding MediaService...");
        // Each bind builds a fresh session; initialize releases any earlier one first.
        initialize(getApplicationContext());
        return adapter;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        log.debug("Unbinding MediaService...");
        release();
        // Returning true makes the system call onRebind, not onBind, when a client binds again,
        // and onRebind rebuilds the session released here.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        log.debug("Rebinding MediaService...");
        initialize(getApplicationContext());
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log.warn("MediaService is stopping as the application has finished");
        // The check only avoids a needless log line, since release itself tolerates a missing
        // session.
        if (mediaSession != null) {
            log.debug("Releasing media session resources...");
            release();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private synchronized void initialize(Context context) {
        if (context == null) {
            log.warn("Cannot initialize with null context");
            return;
        }

        log.info("Initializing media service: context = %s", context);

        // Releasing first keeps at most one live session, even when Adapter.reinitialize is called
        // on a service that is already bound.
        release();

        Application application = getApplication();
        // E.g. an Application implementing Named that returns "Radio" yields a session tagged
        // "Radio"; any other Application gets the default name.
        String baseName = application instanceof Named ? ((Named) application).getName() : DefaultMediaSessionName;
        mediaSession = new MediaSession(context, baseName);
        mediaController = mediaSession.getController();
        // The flags ask the platform to deliver media buttons and transport controls to this
        // session, and setActive(true) lets it receive them.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionHandler);
        mediaSession.setActive(true);
    }

    private synchronized void release() {
        if (mediaSession != null) {
            log.info("The previous media session will be released");
            mediaSession.release();
            // The controller goes with its session, so handle never reaches a dead session.
            mediaSession = null;
            mediaController = null;
        }
    }

    private synchronized void handle(Intent intent) {
        if (intent == null) {
            log.debug("Received null intent");
            return;
        }

        String actionName = intent.getAction();
        if (StringUtils.isBlank(actionName)) {
            log.debug("Action is null or empty");
            return;
        }

        MediaAction action;
        try {
            // Matching is exact and case-sensitive: "Play" maps to Play, while "play" throws and
            // the command is logged and dropped.
            action = Enum.valueOf(MediaAction.class, actionName);
        } catch (Throwable ex) {
            log.error(ex);
            return;
        }

        log.debug("Action received: %s", action);

        if (mediaController == null) {
            log.warn("Media controller does not exist");
            return;
        }

        // Commands go through the session's own transport controls so they reach
        // MediaSessionHandler by the same route as platform media buttons.
        MediaController.TransportControls controls = mediaController.getTransportControls();
        if (controls == null) {
            log.warn("Cannot obtain transport controls");
            return;
        }

        switch (action) {
            case Play:
                controls.play();
                break;
            case Pause:
                controls.pause();
                break;
            case Next:
                controls.skipToNext();
                break;
            default:
                log.info("Nothing to do: action = %s", action);
                break;
        }
    }

    /**
     * Both onPlay and onPause call pauseOrResume, so each acts as a toggle and the player's own
     * state decides whether playback stops or resumes.
     */
    public class MediaSessionHandler extends MediaSession.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            log.debug("Received intent: %s", mediaButtonIntent);
            log.debug("Extras: %s", mediaButtonIntent.getExtras());

            if (mediaButtonIntent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return false;
                }

                log.debug("Key event: %s", event);

                // Only key release events reach the switch, so the key-down half of a press
                // triggers nothing here.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    log.debug("Up");
                    switch (event.getKeyCode()) {
                        // Play, pause and play-pause keys all go to onPlay, which toggles rather
                        // than forcing a state.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            log.debug("Play or Pause: %s", event.getKeyCode());
                            onPlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            log.debug("Next");
                            onSkipToNext();
                            break;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onPlay() {
            log.debug("onPlay()");
            super.onPlay();
            if (player != null) {
                player.pauseOrResume();
            }
        }

        @Override
        public void onPause() {
            log.debug("onPause()");
            super.onPause();
            if (player != null) {
                player.pauseOrResume();
            }
        }

        @Override
        public void onSkipToNext() {
            log.debug("onSkipToNext()");
            super.onSkipToNext();
            if (player != null) {
                // A SimplePlayer advances through its own safeNext; any other player is asked to
                // advance without forcing playback to start.
                if (player instanceof SimplePlayer) {
                    ((SimplePlayer)player).safeNext();
                } else {
                    player.next(false);
                }
            }
        }
    }

    /**
     * Returned from onBind; clients use it to attach the player, fetch the session for their own
     * controllers, or rebuild the session with another context.
     */
    class Adapter extends Binder {

        public void setPlayer(Player player) {
            MediaService.this.player = player;
        }

        public MediaSession getMediaSession() {
            // Null between a release and the next initialize, e.g. after onUnbind.
            return mediaSession;
        }

        public void reinitialize(Context context) {
            initialize(context);
        }
    }
}
