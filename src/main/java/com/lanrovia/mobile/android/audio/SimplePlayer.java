/*
 * Plays a sequence of tracks obtained from a TrackProvider through one Android MediaPlayer and
 * reports progress to a single subscribed PlayerEventsListener. next() hands loading to a
 * background thread. The provider's callback stores the track and calls prepare(), and the
 * MediaPlayer's prepared callback then either starts playback or parks the player in Paused,
 * depending on the state recorded before preparation. Nearly every method and callback takes one
 * shared ReentrantLock, so state, previousState, currentTrack and errorCount change under it, and
 * nested calls re-enter it. Failures go through handleError(), which notifies the listener and
 * schedules a retry with a growing delay, while a scheduled monitor task polls position and, for
 * radio stations, stream titles.
 */
package com.lanrovia.mobile.android.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.lanrovia.mobile.android.core.PerformanceMonitor;
import com.lanrovia.mobile.android.domain.RadioStation;
import com.lanrovia.mobile.android.domain.Track;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple player implementation based on the Android MediaPlayer.
 *
 */
class SimplePlayer implements Player {

    /**
     * Recreated by initialize() with each new MediaPlayer; its single task is mediaPlayerListener,
     * run once per second to report position.
     */
    private ScheduledExecutorService trackMonitorExecutor; // Thread executor, used to check track position for changes.
    private MediaPlayer mediaPlayer; // Media player object, the actual sound source object.
    /**
     * Registered for all five MediaPlayer callbacks on every new MediaPlayer and also scheduled as
     * the polling task; it outlives MediaPlayer rebuilds, so its metadata timing fields persist.
     */
    private final MediaPlayerListener mediaPlayerListener = new MediaPlayerListener(); // Listener for the media player object. It carries out the main logic for the Player
    private PlayerState state = PlayerState.Pending; // Media player state
    /**
     * The state held just before the latest change in setState(). prepare() and onPrepared() read
     * it to decide whether a freshly prepared track starts, and next(true) and initialize()
     * overwrite it directly (to Playing and Pending) to force or cancel that autostart.
     */
    private PlayerState previousState = state;
    /**
     * Although a set, subscribe() clears it before each add, so it holds at most one listener;
     * onTitleChanged() iterates it under metadataLock, the other loops under lock.
     */
    @Deprecated
    private final Set<PlayerEventsListener> listeners = new HashSet<PlayerEventsListener>(); // Subscribed to all events listeners set
    private final ReentrantLock lock = new ReentrantLock(); // Re-entrant lock used for most methods locking
    private PlayingTrack currentTrack; // Currently playing or loaded track
    /**
     * Last buffer estimate, in the same units as the track's total length, computed in
     * onBufferingUpdate(); reset to 0 for each loaded track and replayed by refresh().
     */
    private int loaded;
    /**
     * Set by freeze() only when it paused a Playing player, so unfreeze() resumes only what
     * freeze() paused.
     */
    private boolean forcefullyPaused; // If the player is frozen in the Playing state and the paused artificially
    private boolean frozen; // If the player is frozen
    private final TrackProvider trackProvider; // Provides track for the player object to play in sequence
    /**
     * Consecutive failures; handleError() increments it to lengthen the retry delay, and
     * onPrepared() and BUFFERING_END reset it to 0.
     */
    private int errorCount;
    private final ExecutorService trackLoadExecutor = Executors.newSingleThreadExecutor(); // One-size thread executor, to load tracks in background
    private final ScheduledExecutorService recoveryExecutor = Executors.newSingleThreadScheduledExecutor(); // One-size scheduled thread executor, to retry after an error
    private final ExecutorService mediaPlayerFailoverExecutor = Executors.newSingleThreadExecutor(); // Single-size thread executor, relativly rare used (in Paused -> Resumed) state transition, when MediaPlayer fails, this thread restarts it
    private final PerformanceMonitor performanceMonitor = new PerformanceMonitor(getClass()); // Monitor of the player's performance
    private final Context context; // Application context
    /**
     * Null without a context; setState() acquires it on entering Playing and releases it on
     * leaving, so it is held only while playing.
     */
    private WifiManager.WifiLock wifiLock;

    protected final Log log = LogFactory.getLog(getClass());

    private static final long PositionCheckDelay = 1000L; // Delay before checking position of the track
    private static final long PositionCheckPeriod = 1000L; // Period to check position of the track
    private static final long DefaultRecoveryDelay = 2000L; // Default delay to do recover after a problem
    private static final long MaxRecoveryDelay = 6000L; // Max delay after problem
    private static final long TrackMonitorTerminationTimeout = 2500L; // Max timeout for trackMonitorExecutor termination
    private static final String WifiLockName = "PsyselfWifiLock"; // Name of the wifi lock
    private static final int MediaInfoNetworkBandwidth = 703;

    public SimplePlayer(final TrackProvider provider, final Context context) {
        // Assigns the final provider field and rejects null in the same expression; a missing
        // provider fails construction with IllegalArgumentException.
        if ((trackProvider = provider) == null) {
            throw new IllegalArgumentException("Track provider must be given for the player to work");
        }

        this.context = context;

        try {
            // Without a context no Wi-Fi lock is created and initialize() skips the wake mode, so
            // the player works but holds neither lock. A failure while creating the lock is only
            // logged, leaving wifiLock null.
            if (context != null) {
                wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, WifiLockName);
            }
        } catch (final Throwable exception) {
            log.error(exception);
        }

        // Builds the first MediaPlayer and starts the position monitor; state stays Pending until
        // a track is loaded and prepared.
        initialize();
    }

    /**
     * Stop current track playing and load the next track in background, then prepare it.
     *
     */
    @Override
    public void next(final boolean startPlayingForcefully) {

        log.trace("Entering method next()...");

        // The outer lock only serialises the hand-off. The queued task takes the same lock on the
        // loader thread, so its work cannot begin until this call unlocks.
        lock.lock();

        if (frozen) {
            log.warn("User is unfreezing the player");
        }

        log.trace("Method next() started");

        try {
            // Loading runs on the single-threaded trackLoadExecutor, so successive next() calls
            // are processed one after another in submission order.
            trackLoadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    log.trace("Entering method next() routine...");

                    lock.lock();

                    log.trace("Method next() routine started");

                    try {
                        // Moving to Pending records the previous state (e.g. Playing) as
                        // previousState, which onPrepared() later uses to decide whether to start;
                        // if the player is already Pending, previousState is left as it was.
                        setState(PlayerState.Pending);

                        // Stopped before the provider is asked for another track, so the old audio
                        // does not keep playing while the next one loads.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }

                        try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Handling \"TrackLoading\" event")) {
                            for (final PlayerEventsListener listener : listeners) {
                                try {
                                    listener.onTrackLoading();
                                } catch (final Throwable exception) {
                                    log.error(exception);
                                }
                            }
                        }

                         /*
                         *  Call next in track loader, make use of listener to finish the method,
                         *  define listener functional:
                         *  1) Set current track reference;
                         *  2) Call another loop of listeners; prepare() media player
                         **/
                        trackProvider.next(currentTrack, new TrackLoadedEventListener() {
                            // Receives the provider's result. A null track clears currentTrack and
                            // goes through the catch into handleError(true, false), whose recovery
                            // asks for yet another track.
                            @Override
                            public void onLoaded(final Track nextTrack) {
                                try {
                                    if (nextTrack == null) {
                                        currentTrack = null;
                                        throw new IOException("Next track is not found");
                                    }

                                    // A fresh PlayingTrack replaces the previous one and the
                                    // buffer estimate restarts at 0, so refresh() and the monitor
                                    // report the new track.
                                    currentTrack = new PlayingTrack(nextTrack, 0, 0);
                                    loaded = 0;

                                    try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Handling \"TrackLoaded\" event")) {
                                        for (final PlayerEventsListener listener : listeners) {
                                            try {
                                                listener.onTrackLoaded(currentTrack);
                                            } catch (final Throwable exception) {
                                                log.error(exception);
                                            }
                                        }
                                    }

                                    // Forcing previousState to Playing survives prepare() because
                                    // its setState(Pending) is a no-op while already Pending.
                                    // onPrepared() then sees Playing and starts playback, and
                                    // prepare() does a real prepareAsync() even for a radio
                                    // station.
                                    if (startPlayingForcefully) {
                                        previousState = PlayerState.Playing;
                                    }
                                    prepare();
                                } catch (final Throwable exception) {
                                    log.error(exception);
                                    // A failure in the provider result or in prepare() schedules a
                                    // recovery that loads the next track rather than retrying this
                                    // one.
                                    handleError(true, false);
                                }
                            }
                        });
                    } catch (final Throwable exception) {
                        log.error(exception);
                        // Failures before the provider call, such as stopping the MediaPlayer,
                        // lead to the same recovery.
                        handleError(true, false);
                    } finally {
                        log.trace("Method next() routine finished");
                        lock.unlock();
                    }
                }
            });
        } finally {
            log.trace("Method next() finished");
            lock.unlock();
        }
    }

    /**
     * Toggle the state of the media player between playing and non-playing states. There are 2 posible states of the player: Playing and Paused.
     *
     */
    @Override
    @SneakyThrows
    public void pauseOrResume() {

        log.trace("Entering method pauseOrResume()...");

        lock.lock();

        if (frozen) {
            log.warn("User is unfreezing the player");
        }

        log.trace("Method pauseOrResume() started");

        try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Pause or resume")) {
            // Pending means a track is loading or preparing, or the MediaPlayer is being rebuilt,
            // so toggling is refused rather than acting on a half-prepared player.
            if (state == PlayerState.Pending) {
                log.warn("Cannot pause or resume track: Player is in the %s state", state);
                return;
            }

            // Whether to pause or resume is decided from the MediaPlayer itself, not from state.
            if (mediaPlayer.isPlaying()) {
                // There is playing music at the moment, pause it immediately

                log.trace("Pause: %s", currentTrack);

                try (final PerformanceMonitor.Monitor ignore = performanceMonitor.monitor("Pausing MediaPlayer")) {
                    mediaPlayer.pause();

                    // If the MediaPlayer still reports playing after pause(), it is treated as
                    // broken: the player goes Pending, and a new MediaPlayer is built and prepared
                    // on the failover thread. Because initialize() resets previousState to
                    // Pending, the rebuilt track ends in Paused instead of playing.
                    if (mediaPlayer.isPlaying()) {
                        setState(PlayerState.Pending);

                        mediaPlayerFailoverExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initialize();
                                    prepare();
                                } catch (final Throwable exception) {
                                    log.error(exception);
                                    // A failed rebuild is retried on the same track (loadNextTrack
                                    // false) after the recovery delay.
                                    handleError(false, false);
                                }
                            }
                        });

                        return;
                    }

                    setState(PlayerState.Paused);
                }
            } else {
                // There is no music playing at the moment. If possible, unpause it.
                log.trace("Resume: %s", currentTrack);

                final RadioStation currentRadio = currentTrack != null ? currentTrack.getRadioStation() : null;
                // A station with a positive id counts as live radio; no station, or an id of 0 or
                // below, is treated as an ordinary track.
                final boolean isRadioStarted = currentRadio != null && currentRadio.getId() > 0;

                // Radio is resumed by reloading through next(true), not by start(). prepare() may
                // have set the data source of a paused radio without preparing it, and next(true)
                // forces a real preparation and autostart.
                if (isRadioStarted) {
                    try (final PerformanceMonitor.Monitor ignore = performanceMonitor.monitor("Approaching radio...")) {
                        this.next(true);
                    }
                } else {
                    try (final PerformanceMonitor.Monitor ignore = performanceMonitor.monitor("Resuming MediaPlayer")) {
                        // Ordinary tracks stay prepared while paused, so start() continues from
                        // the current position.
                        mediaPlayer.start();
                    }
                    setState(PlayerState.Playing);
                }
            }
        } catch (final Throwable exception) {
            // Exceptions, including checked ones raised through @SneakyThrows, are only logged
            // here; the state stays wherever it was when the failure happened.
            log.error(exception);
        } finally {
            log.trace("Method pauseOrResume() finished");
            lock.unlock();
        }
    }

    /**
     * Add listener, which notifies of all events. Replaces any previously subscribed listener.
     *
     * @param listener
     */
    @Override
    public void subscribe(final PlayerEventsListener listener) {
        // A null listener is ignored and leaves the current one subscribed.
        if (listener == null) {
            log.warn("Cannot register null as an event listener");
            return;
        }

        lock.lock();

        try {
            listeners.clear(); // Only one listener is kept at a time
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Re-sends the current player state to the listeners.
     */
    @Override
    public void refresh() {
        lock.lock();

        try {
            // Nothing is replayed before the first track is loaded.
            if (currentTrack == null) {
                return;
            }

            log.info("Refreshing: %s", currentTrack.getTitle());

            // Replays the prepared, loaded, state, position and buffer events in that order so a
            // newly subscribed listener can rebuild its view. Unlike the other loops, exceptions
            // from the listener are not caught here and propagate to the caller once the lock is
            // released.
            for (final PlayerEventsListener listener : listeners) {
                listener.onTrackPrepared();
                listener.onTrackLoaded(currentTrack);
                listener.onPlayerStateChanged(previousState, state);
                listener.onTrackPositionChanged(currentTrack.getCurrentPosition(), currentTrack.getTotalLength());
                listener.onBufferChanged(loaded);

                // A positive error count is set to 1, so the next handleError() counts 2 and waits
                // 4000 ms; the message sent here carries no delay.
                if (errorCount > 0) {
                    errorCount = 1;
                    listener.onErrorOccurred(String.format("%s :(. %s...", "Cannot get audio from the internet", "But we don't give up and continue trying"));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Suspend the player.
     *
     */
    @SneakyThrows
    protected void freeze() {
        lock.lock();

        try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Freezing player")) {
            log.debug("Current state = %s", state);

            // Only a Playing player is paused. pauseOrResume() records previousState as Playing,
            // and forcefullyPaused remembers that freeze() caused the pause.
            if (state == PlayerState.Playing) {
                pauseOrResume();

                forcefullyPaused = true;
            } else {
                forcefullyPaused = false;
            }

            // frozen only drives the warnings in next() and pauseOrResume(); it does not block
            // them.
            frozen = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Allow the player to play music again after freeze(...) call.
     *
     */
    @SneakyThrows
    protected void unfreeze() {
        lock.lock();

        try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Unfreezing player")) {
            log.debug("Current state = %s", state);

            // Resumes only when freeze() paused the player and previousState is still Playing. For
            // example, a next() call while frozen moves through Pending and then Paused, so
            // previousState no longer holds Playing and no toggle happens.
            if (forcefullyPaused && previousState == PlayerState.Playing) {
                pauseOrResume();
            }

            frozen = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Load the next track unless the player is pending.
     *
     */
    void safeNext() {
        // Reads state without taking the lock; while the player is Pending, for instance during a
        // load or recovery, no extra next() is queued.
        if (state != PlayerState.Pending) {
            next(false);
        }
    }

    private void initialize() {
        lock.lock();

        try {
            // On a rebuild the old MediaPlayer is released and its monitor executor shut down,
            // waiting up to 2500 ms for it to finish before the replacement is scheduled.
            if (mediaPlayer != null) {
                mediaPlayer.release();

                // Close the old executor
                try {
                    trackMonitorExecutor.shutdown();
                    trackMonitorExecutor.awaitTermination(TrackMonitorTerminationTimeout, TimeUnit.MILLISECONDS);
                } catch (final Throwable exception) {
                    log.error(exception);
                }
            }

            // Resetting previousState to Pending means a track prepared on the new MediaPlayer
            // does not autostart unless a caller sets previousState to Playing afterwards.
            previousState = PlayerState.Pending;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The same listener object receives every callback of every MediaPlayer generation.
            mediaPlayer.setOnPreparedListener(mediaPlayerListener);
            mediaPlayer.setOnBufferingUpdateListener(mediaPlayerListener);
            mediaPlayer.setOnCompletionListener(mediaPlayerListener);
            mediaPlayer.setOnErrorListener(mediaPlayerListener);
            mediaPlayer.setOnInfoListener(mediaPlayerListener);

            if (context != null) {
                // A partial wake lock keeps the CPU running during playback with the screen off;
                // it is set only when a context exists.
                mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            }


            trackMonitorExecutor = Executors.newSingleThreadScheduledExecutor();
            // Polling starts 1000 ms after creation and then runs 1000 ms after each previous run
            // finishes, since scheduleWithFixedDelay measures from completion.
            trackMonitorExecutor.scheduleWithFixedDelay(mediaPlayerListener, PositionCheckDelay, PositionCheckPeriod, TimeUnit.MILLISECONDS);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Changes state under the lock, records the old state as previousState, manages the Wi-Fi lock
     * and notifies the listener. A request for the current state is a no-op that keeps
     * previousState unchanged, which next(true) relies on.
     */
    @SneakyThrows
    private void setState(PlayerState state) {

        log.trace("Entering method setState()...");

        lock.lock();

        log.trace("Method setState() started");

        try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor(String.format("Changing player state from %s to %s", this.state, state))) {
            if (this.state == state) {
                log.warn("Player state is not changed to %s: Already in that state", state);
                return;
            }

            log.trace("Player state is changing from %s to %s", this.state, state);

            // Entering Pending or Paused stamps a metadata reset time, so titles from lookups
            // started before it are discarded by onTitleChanged().
            switch (state) {
                case Pending:
                case Paused:
                    mediaPlayerListener.resetMetadataExtraction();
                    break;
            }

            // Because same-state calls return early, the lock is acquired once on entering Playing
            // and released once on leaving it; for example, Playing to Pending releases it.
            if (wifiLock != null && state == PlayerState.Playing) {
                wifiLock.acquire();
            } else if (wifiLock != null && this.state == PlayerState.Playing) {
                wifiLock.release();
            }

            previousState = this.state;
            this.state = state;

            try (final PerformanceMonitor.Monitor innerMonitor = performanceMonitor.monitor("Handling \"PlayerStateChanged\" event")) {
                for (final PlayerEventsListener listener : listeners) {
                    try {
                        listener.onPlayerStateChanged(previousState, state);
                    } catch (final Throwable exception) {
                        log.error(exception);
                    }
                }
            }
        } finally {
            log.trace("Method setState() finished");
            lock.unlock();
        }
    }

    /**
     * Resets the MediaPlayer to the current track's URL and then either starts asynchronous
     * preparation or, for a radio station that was not playing, skips it; either way completion
     * reaches onPrepared(). Requires a non-null currentTrack.
     */
    @SneakyThrows
    private void prepare() throws IOException {

        log.trace("Entering method prepare()...");

        lock.lock();

        log.trace("Method prepare() started");

        try {
            // Pending blocks pauseOrResume() and safeNext() while the source is being replaced.
            setState(PlayerState.Pending);

            try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Resetting MediaPlayer")) {
                // reset() returns the MediaPlayer to its idle state, which setDataSource()
                // requires after earlier playback.
                mediaPlayer.reset();
            }

            try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Setting data source for MediaPlayer")) {
                mediaPlayer.setDataSource(currentTrack.getAudioUrl());
            }

            final RadioStation radio = currentTrack.getRadioStation();

            // A paused station is not connected: onPrepared() is called directly, so the player
            // lands in Paused with only the data source set, and pauseOrResume() later reloads it
            // through next(true).
            if (radio != null && radio.getId() >= 1 && previousState != PlayerState.Playing) {
                log.info("MediaPlayer preparation is skipped for the paused radio");

                mediaPlayerListener.onPrepared(mediaPlayer);
            } else {
                try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Preparing MediaPlayer")) {
                    // prepareAsync() returns at once; onPrepared() or onError() fires later and
                    // takes the lock then.
                    mediaPlayer.prepareAsync();
                }
            }
        } finally {
            log.trace("Method prepare() finished");
            lock.unlock();
        }
    }

    /**
     * Call when error occurred
     *
     * @param loadNextTrack
     * @param softly
     */
    @SneakyThrows
    private void handleError(final boolean loadNextTrack, final boolean softly) {

        log.trace("Entering method handleError()...");

        lock.lock();

        log.trace("Method handleError() started");

        try {
            // Each consecutive failure lengthens the retry: errorCount 1 gives 2000 ms, 2 gives
            // 4000 ms, and 3 or more is capped at 6000 ms.
            errorCount++;

            long recoveryDelay = DefaultRecoveryDelay * errorCount;

            if (recoveryDelay > MaxRecoveryDelay) {
                recoveryDelay = MaxRecoveryDelay;
            }

            try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor(String.format("Handling \"ErrorOccurred\" event #%d", errorCount))) {
                for (final PlayerEventsListener listener : listeners) {
                    try {
                        // The listener sees whole seconds; for example, 6000 ms is shown as 6.
                        listener.onErrorOccurred(String.format("%s :(. %s in %d s...", "Cannot get audio from the internet", "But we never give up, so we'll try to recover", recoveryDelay / 1000L));
                    } catch (final Throwable exception) {
                        log.error(exception);
                    }
                }
            }

            // A soft error only informs the listener: no stream shift and no retry are scheduled,
            // as happens for buffering stalls.
            if (softly) {
                return;
            }

            if (currentTrack != null) {
                final RadioStation radio = currentTrack.getRadioStation();

                if (radio != null) {
                    // Called before the retry is scheduled, so the station's streams are shifted
                    // before any reconnection.
                    radio.shiftStreams();
                }
            }

            // Run recovery after delay
            recoveryExecutor.schedule(new Runnable() {
                // Runs on recoveryExecutor after the delay and takes the lock, so it waits for
                // work in progress. Radio always reconnects through next(false); other tracks load
                // the next track only when loadNextTrack is set, and otherwise the same track is
                // prepared again.
                @Override
                public void run() {
                    log.trace("Enteryng error recovery...");

                    lock.lock();

                    log.trace("Error recovery started");

                    try {
                        log.trace("Trying to start player again...");

                        final RadioStation radio = currentTrack != null ? currentTrack.getRadioStation() : null;
                        final boolean isRadioStarted = radio != null && radio.getId() > 0;

                        if (loadNextTrack || isRadioStarted) {
                            next(false);
                        } else {
                            prepare();
                        }
                    } catch (final Throwable exception) {
                        log.error(exception);
                        // A failed retry recurses into handleError() in the same mode, raising
                        // errorCount and therefore the next delay, until a preparation succeeds.
                        handleError(loadNextTrack, false);
                    } finally {
                        log.trace("Error recovery finished");
                        lock.unlock();
                    }
                }
            }, recoveryDelay, TimeUnit.MILLISECONDS);
        } finally {
            log.trace("Method handleError() finished");
            lock.unlock();
        }
    }

    /**
     * Listens to the MediaPlayer events and periodically reports the track position to the listeners.
     *
     */
    private final class MediaPlayerListener implements
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener,
            Runnable {

        /**
         * Minimum gap, in ms, between two radio title lookups started by run().
         */
        private static final long DefaultMetadataRefreshDelay = 5000L;

        /**
         * Separate from the player lock, so title callbacks are handled without taking the player
         * lock.
         */
        private final Lock metadataLock = new ReentrantLock();
        /**
         * Each lookup is passed its start time, which MetadataListenerImpl compares against
         * lastMetadataResetTime.
         */
        private final MetadataExtractor metadataExtractor = new MetadataExtractor(new MetadataListenerImpl());
        /**
         * Time of the last title lookup; it starts at 0, so the first playing radio tick triggers
         * a lookup immediately.
         */
        private long lastMetadataCheckTime;
        /**
         * Time of the last move to Pending or Paused; written under metadataLock.
         */
        private long lastMetadataResetTime;

        /**
         * Called by the MediaPlayer after prepareAsync(), or directly by prepare() for a paused
         * radio. Clears any error streak, reports preparation, restores the saved position of
         * ordinary tracks, then starts if the player was or is Playing and otherwise settles in
         * Paused.
         */
        @Override
        @SneakyThrows
        public void onPrepared(final MediaPlayer player) {
            log.trace("Entering method onPrepared()...");

            lock.lock();

            log.trace("Method onPrepared() started");

            try {
                // The reset event is sent only after at least one failure and carries the states
                // before and during preparation.
                if (errorCount > 0) {
                    try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor(String.format("Handling \"ErrorReset\" event: errors => %d)", errorCount))) {
                        errorCount = 0;
                        for (final PlayerEventsListener listener : listeners) {
                            try {
                                listener.onErrorReset(previousState, state);
                            } catch (final Throwable exception) {
                                log.error(exception);
                            }
                        }
                    }
                }

                try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Handling \"TrackPrepared\" event")) {
                    for (final PlayerEventsListener listener : listeners) {
                        try {
                            listener.onTrackPrepared();
                        } catch (final Throwable exception) {
                            log.error(exception);
                        }
                    }
                }

                final RadioStation radio = currentTrack.getRadioStation();

                // Live radio is not seeked. Ordinary tracks resume from the saved position, e.g. 0
                // for a freshly loaded track or the last polled position after a rebuild.
                if (radio == null || radio.getId() < 1) {
                    // Restore the saved position for non-radio tracks
                    player.seekTo(currentTrack.getCurrentPosition());
                }

                // previousState is normally the state before prepare() moved to Pending, so a
                // track that replaced a playing one keeps playing and one that replaced a paused
                // one stays paused.
                if (state == PlayerState.Playing || previousState == PlayerState.Playing) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Paused);
                }
            } finally {
                log.trace("Method onPrepared() finished");
                lock.unlock();
            }
        }

        @Override
        public void onBufferingUpdate(final MediaPlayer player, final int percent) {
            lock.lock();

            try {
                if (currentTrack == null) {
                    log.warn("No current track found");
                    return;
                }

                // total is the length last polled by run(); while it is 0 or below, no estimate is
                // sent.
                final int total = currentTrack.getTotalLength();

                if (total <= 0) {
                    log.warn("Current track's total length is not positive: %d", total);
                    return;
                }

                // Converts the buffered percentage to a position: 40 percent of 180000 gives
                // 72000, in the same units as total.
                final int estimation = (int) ((double) percent * total / 100.0);

                for (final PlayerEventsListener listener : listeners) {
                    try {
                        listener.onBufferChanged(estimation);
                        // loaded is updated inside the loop, so the estimate is kept only when a
                        // listener is subscribed and its callback does not throw.
                        loaded = estimation;
                    } catch (final Throwable exception) {
                        log.error(exception);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Only notifies the listener that playback finished; it does not change state or load a
         * track itself.
         */
        @Override
        @SneakyThrows
        public void onCompletion(final MediaPlayer player) {
            log.trace("Entering method onCompletion()...");

            lock.lock();

            log.trace("Method onCompletion() started");

            try (final PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Handling \"PlayingCompleted\" event")) {
                for (final PlayerEventsListener listener : listeners) {
                    try {
                        listener.onPlayingCompleted();
                    } catch (final Throwable exception) {
                        log.error(exception);
                    }
                }
            } finally {
                log.trace("Method onCompletion() finished");
                lock.unlock();
            }
        }

        /**
         * Schedules a retry of the same track, or a reconnection for radio. Returning true marks
         * the error as handled, so the MediaPlayer does not also call onCompletion().
         */
        @Override
        public boolean onError(final MediaPlayer player, final int what, final int extra) {
            lock.lock();

            try {
                log.warn("Media player error occured: what = %d, extra = %d", what, extra);

                handleError(false, false);
            } finally {
                lock.unlock();
            }

            return true;
        }

        /**
         * Returns true for every info event; only buffering start and end are acted on.
         */
        @Override
        public boolean onInfo(final MediaPlayer player, final int what, final int extra) {
            lock.lock();

            try {
                log.warn("Media player info changed: what = %d, extra = %d", what, extra);

                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: // Buffering started, the network may be weak
                        log.warn("Netrowk bandwidth problem: %d kbps", extra);

                        // A buffering stall becomes a soft error, raising errorCount to 1 and
                        // sending the 2 s message without scheduling a retry; further stalls add
                        // nothing while the count is positive.
                        if (errorCount > 0) {
                            log.warn("Error is already being taken care of");
                        } else {
                            handleError(false, true);
                        }
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        log.debug("Buffering ended");

                        // Buffering has recovered: the error streak is cleared and the listener
                        // told, whether or not a stall was recorded.
                        errorCount = 0;

                        for (final PlayerEventsListener listener : listeners) {
                            try {
                                listener.onErrorReset(previousState, state);
                            } catch (final Throwable exception) {
                                log.error(exception);
                            }
                        }

                        // As in onPrepared(), ordinary tracks return to the saved position and
                        // playback restarts if the player was or is Playing; a current track must
                        // exist here.
                        final RadioStation radio = currentTrack.getRadioStation();

                        if (radio == null || radio.getId() < 1) {
                            // Restore the saved position for non-radio tracks
                            mediaPlayer.seekTo(currentTrack.getCurrentPosition());
                        }

                        if (state == PlayerState.Playing || previousState == PlayerState.Playing) {
                            mediaPlayer.start();
                            setState(PlayerState.Playing);
                        } else {
                            setState(PlayerState.Paused);
                        }
                        break;
                }
            } finally {
                lock.unlock();
            }

            return true;
        }

        /**
         * Runs every second on trackMonitorExecutor and does nothing unless the MediaPlayer is
         * playing a loaded track.
         */
        @Override
        public void run() {
            lock.lock();

            try {
                if (!mediaPlayer.isPlaying()) {
                    return;
                }

                if (currentTrack == null) {
                    return;
                }

                final RadioStation radio = currentTrack.getRadioStation();
                final boolean isRadioStarted = radio != null && radio.getId() > 0;
                final int current = mediaPlayer.getCurrentPosition();

                // For live radio the position is stored even without a listener, and a title
                // lookup starts only once more than 5000 ms have passed; with ticks 1000 ms apart,
                // that is roughly every sixth tick.
                if (isRadioStarted) {
                    currentTrack.setCurrentPosition(current);

                    final long currentTime = System.currentTimeMillis();

                    if (currentTime - lastMetadataCheckTime > DefaultMetadataRefreshDelay) {
                        try {
                            final String url = currentTrack.getAudioUrl();

                            metadataExtractor.getTitle(url, currentTime);
                        } catch (final Throwable exception) {
                            log.error(exception);
                        }

                        // The check time advances even when the lookup throws, so a failing lookup
                        // is not retried before the next gap.
                        lastMetadataCheckTime = currentTime;
                    }
                }

                final int total = mediaPlayer.getDuration();

                // Position and duration are copied into currentTrack inside the loop, so for
                // ordinary tracks they reach it, and later seekTo() restores, only while a
                // listener is subscribed.
                for (final PlayerEventsListener listener : listeners) {
                    currentTrack.setCurrentPosition(current);
                    currentTrack.setTotalLength(total);

                    try {
                        listener.onTrackPositionChanged(current, total);
                    } catch (final Throwable exception) {
                        log.error(exception);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Stamps the reset time under metadataLock; setState() calls it on every move to Pending
         * or Paused.
         */
        private void resetMetadataExtraction() {
            metadataLock.lock();

            try {
                lastMetadataResetTime = System.currentTimeMillis();
            } finally {
                metadataLock.unlock();
            }
        }

        /**
         * Receives title results from metadataExtractor and forwards non-blank titles to the
         * listener.
         */
        private final class MetadataListenerImpl implements MetadataListener {
            @Override
            public void onTitleChanged(final String title, final long startTime) {
                metadataLock.lock();

                try {
                    // Results of lookups started before the last reset are dropped. For example, a
                    // lookup started at time 100 is ignored after a pause at time 150, so an old
                    // title is not shown for a stopped or replaced stream.
                    if (startTime < lastMetadataResetTime) {
                        log.warn("Lost metadata response received");
                        return;
                    }

                    log.debug("Extracted title: %s", title);

                    if (StringUtils.isNotBlank(title)) {
                        // Iterates the listeners under metadataLock only, not under the player
                        // lock.
                        for (final PlayerEventsListener listener : listeners) {
                            listener.onTitleChanged(title);
                        }
                    }
                } finally {
                    metadataLock.unlock();
                }
            }
        }
    }
}
