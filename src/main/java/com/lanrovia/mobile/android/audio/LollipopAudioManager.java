/*
 * Audio manager for Lollipop and later that runs playback through a bound MediaService, whose
 * adapter supplies the MediaSession. The constructor requests audio focus, creates the
 * SimplePlayer, then starts and binds the service from the main context. When that binding
 * connects, the adapter receives the player and the main context is recorded in contexts. register
 * binds an extra context through its own connection, which reinitializes the adapter with that
 * context, and unregister unbinds a recorded one. Focus loss freezes the player and unbinds the
 * main context. Focus gain unfreezes it and starts and binds the service again.
 */
package com.lanrovia.mobile.android.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

public class LollipopAudioManager implements AudioManager {
    protected final Log log = LogFactory.getLog(getClass());

    private final Context mainContext;
    private final android.media.AudioManager audioManager;
    private final SimplePlayer player;
    private final android.media.AudioManager.OnAudioFocusChangeListener audioFocusListener = new LocalAudioFocusListener();

    /**
     * The only LocalServiceConnection instance. It is used for every main-context bind and is the
     * value stored for the main context.
     */
    private final ServiceConnection mediaServiceConnection = new LocalServiceConnection();
    /**
     * Bound contexts mapped to their connections. unregister unbinds with the stored connection. An
     * external context is added when register binds it, the main context when its connection
     * reports connected.
     */
    private final Map<Context, ServiceConnection> contexts = new HashMap<>();

    /**
     * Last adapter delivered by either connection type; null until the first connection, and not
     * cleared on disconnect or unregister.
     */
    private MediaService.Adapter mediaServiceAdapter;

    public LollipopAudioManager(Context context, TrackProvider provider) {
        mainContext = context;
        audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(audioFocusListener, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);
        } else {
            log.warn("Cannot get system audio manager");
        }
        player = new SimplePlayer(provider, context);
        // AudioManagerRegistry builds this class only at Lollipop or above, so from there the else
        // branch is taken.
        if (!isMediaServiceSupported()) {
            log.warn("No media service to run for Android < 5.0");
        } else {
            // serviceStart is true here, so the service is started as well as bound and keeps
            // running apart from this binding.
            refreshMediaService(context, mediaServiceConnection, true);
        }
    }

    @Override
    public android.media.AudioManager getSystemAudioManager() {
        return audioManager;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public MediaSession getMediaSession() {
        // Null until a connection has delivered an adapter.
        return mediaServiceAdapter != null ? mediaServiceAdapter.getMediaSession() : null;
    }

    @Override
    public void register(Context context) {
        if (!isMediaServiceSupported()) {
            log.warn("Context registration is not supported");
        } else if (context == null) {
            log.warn("Cannot register null context");
        } else if (contexts.containsKey(context)) {
            log.warn("Context has already been registered: %s", context);
        } else {
            ServiceConnection connection = new ExternalServiceConnection(context);
            // Recorded before binding, so the connection callback already finds the context in
            // contexts.
            contexts.put(context, connection);
            refreshMediaService(context, connection, false);
        }
    }

    @Override
    public void unregister(Context context) {
        if (!isMediaServiceSupported()) {
            log.warn("Context unregistration is not supported");
        } else if (context == null) {
            log.warn("Cannot unregister null context");
        } else if (!contexts.containsKey(context)) {
            log.warn("Cannor unregister unknown context: %s", context);
        } else {
            ServiceConnection connection = contexts.get(context);

            log.info("Unregistering context: %s", context);

            // Worked case: focus loss unregisters the main context and removes it. A later focus
            // gain rebinds, and the callback puts it back because the key is gone.
            context.unbindService(connection);
            contexts.remove(context);

            log.debug("Registrered context count: %d", contexts.size());
            log.debug("Registrered contexts: %s", contexts);
        }
    }

    private void refreshMediaService(Context context, ServiceConnection connection, boolean serviceStart) {
        // Returns early in effect when unsupported; the other branch runs only at Lollipop or
        // above.
        if (!isMediaServiceSupported()) {
            log.warn("Refreshing media service is not supported");
        } else {
            log.warn("Registering with media service...");
            // Every bind uses an intent for MediaService carrying the Pending action name.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent(context, MediaService.class);
            intent.setAction(MediaAction.Pending.name());
            if (serviceStart) {
                log.warn("Starting media service...");
                context.startService(intent);
            }
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isMediaServiceSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private class LocalAudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case android.media.AudioManager.AUDIOFOCUS_LOSS:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log.warn("Audio focus: loss");
                    if (player != null) {
                        player.freeze();
                    }
                    if (isMediaServiceSupported()) {
                        // Only the main context is unbound; contexts added through register stay
                        // bound. If the main connection has not yet recorded it, unregister only
                        // logs a warning.
                        unregister(mainContext);
                    }
                    break;
                case android.media.AudioManager.AUDIOFOCUS_GAIN:
                    log.warn("Audio focus: gain");
                    if (player != null) {
                        player.unfreeze();
                    }
                    if (isMediaServiceSupported()) {
                        // Starts and rebinds with the same connection. If the main context is
                        // still recorded, the callback logs and skips re-adding it, but the
                        // adapter still receives the player.
                        refreshMediaService(mainContext, mediaServiceConnection, true);
                    }
                    break;
            }
        }
    }

    private class LocalServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.debug("Service connected (App)");
            // A binder that is not an adapter is ignored, leaving mediaServiceAdapter and contexts
            // unchanged.
            if (!(service instanceof MediaService.Adapter)) {
                log.warn("Service is not a media service adapter: %s", service);
            } else {
                MediaService.Adapter adapter = (MediaService.Adapter) service;
                // The player is passed to the adapter again on every connection, including
                // reconnects after focus gain.
                adapter.setPlayer(player);
                mediaServiceAdapter = adapter;
                if (contexts.containsKey(mainContext)) {
                    log.warn("Context has already been registered: %s", mainContext);
                } else {
                    contexts.put(mainContext, this);

                    log.debug("Registrered context count: %d", contexts.size());
                    log.debug("Registrered contexts: %s", contexts);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; the adapter reference and the contexts entry stay in place.
            log.debug("Service disconnected (App)");
        }
    }

    private class ExternalServiceConnection implements ServiceConnection {
        private final Context context;

        public ExternalServiceConnection(Context context) {
            this.context = context;
        }

        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            // Synchronized on this connection object, so it serializes callbacks of this
            // connection only.
            log.debug("Service connected");

            // register has already recorded the context; the adapter is then reinitialized with
            // that context.

            log.debug("Registrered context count: %d", contexts.size());
            log.debug("Registrered contexts: %s", contexts);

            // The binder is cast without a type check, so a binder of another type throws
            // ClassCastException here; a null binder is logged instead.
            MediaService.Adapter adapter = (MediaService.Adapter) service;
            if (adapter == null) {
                log.warn("Media service adapter does not exist");
            } else {
                mediaServiceAdapter = adapter;
                // External connections reinitialize the adapter with their own context rather than
                // handing it the player.
                adapter.reinitialize(context);
            }
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            log.debug("Service disconnected");
        }
    }
}
