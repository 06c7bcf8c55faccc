/*
 * Audio manager for API levels from Ice Cream Sandwich up to Lollipop, built on the system media
 * button receiver and RemoteControlClient. The constructor requests music-stream audio focus,
 * builds a broadcast PendingIntent aimed at MediaButtonReceiver and registers the remote controls.
 * Any focus loss unregisters the controls and freezes the player. Regaining focus registers them
 * again and unfreezes the player. updateText and updateState write to the current
 * RemoteControlClient, which is set only when the system audio manager was found at construction.
 */
package com.lanrovia.mobile.android.audio;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class IceCreamSandwichAudioManager implements AudioManager {
    protected final Log log = LogFactory.getLog(getClass());

    private final Context context;
    private final android.media.AudioManager audioManager;
    private final SimplePlayer player;
    /**
     * A single listener instance, so abandonAudioFocus in release matches the one passed to
     * requestAudioFocus.
     */
    private final android.media.AudioManager.OnAudioFocusChangeListener audioFocusListener = new LocalAudioFocusListener();

    private ComponentName eventReceiver;
    private PendingIntent mediaButtonPendingIntent;
    /**
     * Replaced by a new client on every registerRemoteControls call, including each focus gain;
     * stays null if the system audio manager was missing.
     */
    private RemoteControlClient remoteControlClient;

    /**
     * Decides whether the Next transport control is advertised; kept so focus gain re-registers
     * with the same flags.
     */
    private final boolean nextSupported;

    IceCreamSandwichAudioManager(Context context, TrackProvider provider, boolean nextSupported) {
        this.context = context;
        this.nextSupported = nextSupported;

        audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // player is assigned only at the end of the constructor, which is why the focus
            // listener null-checks it before use.
            audioManager.requestAudioFocus(audioFocusListener, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);

            eventReceiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(eventReceiver);
            // Uses request code 0 with no flags. getMediaButtonPendingIntent uses the same code,
            // and only the differing action keeps those PendingIntents distinct.
            mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

            registerRemoteControls(nextSupported);
        } else {
            log.warn("Cannot get system audio manager");
        }
        // Created even when the system audio manager is missing, so getPlayer returns a player in
        // either case.
        player = new SimplePlayer(provider, context);
    }

    public android.media.AudioManager getSystemAudioManager() {
        return audioManager;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public MediaSession getMediaSession() {
        log.warn("Media session is not supported");
        return null;
    }

    @Override
    public void register(Context context) {
        log.warn("register() is not supported");
    }

    @Override
    public void unregister(Context context) {
        log.warn("unregister() is not supported");
    }

    /**
     * The title goes under the title key and contentText under the album key. editMetadata(false)
     * keeps previously set metadata instead of starting empty.
     */
    public void updateText(String title, String contentText) {
        remoteControlClient.editMetadata(false)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, contentText)
                .apply();
    }

    public void updateState(PlayerState state) {
        // Playing and Paused map directly; any other state, including null, is reported as
        // buffering.
        remoteControlClient.setPlaybackState(state == PlayerState.Playing ?
                RemoteControlClient.PLAYSTATE_PLAYING :
                state == PlayerState.Paused ?
                        RemoteControlClient.PLAYSTATE_PAUSED :
                        RemoteControlClient.PLAYSTATE_BUFFERING);
    }

    /**
     * Builds a per-action broadcast to MediaButtonReceiver; an action of "Next" or "Play" is
     * dispatched by that receiver's action switch.
     */
    public PendingIntent getMediaButtonPendingIntent(String action) {
        Intent mediaButtonIntent = new Intent(action);
        mediaButtonIntent.setComponent(eventReceiver);
        return PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
    }

    /**
     * Unregisters the controls before giving up focus; both steps call the system audio manager,
     * which must have been found at construction.
     */
    public synchronized void release() {
        unregisterRemoteControls();
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Synchronized on the manager together with unregisterRemoteControls and release, so focus
     * callbacks and release do not interleave their registration steps.
     */
    private synchronized void registerRemoteControls(boolean nextSupported) {
        log.info("Registering event receiver and remote control client...");

        audioManager.registerMediaButtonEventReceiver(eventReceiver);

        remoteControlClient = new RemoteControlClient(mediaButtonPendingIntent);
        audioManager.registerRemoteControlClient(remoteControlClient);
        // With nextSupported, FLAG_KEY_MEDIA_NEXT is added to play, play/pause and pause;
        // otherwise only those three flags are set.
        remoteControlClient.setTransportControlFlags(
                nextSupported ?
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                        | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE :
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

        log.info("Event receiver and remote control client registered");
    }

    private synchronized void unregisterRemoteControls() {
        log.info("Unregistering event receiver and remote control client...");

        // The field is not cleared afterwards, so a later call (for example a focus loss followed
        // by release) unregisters the same client again.
        if (remoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
        }

        audioManager.unregisterMediaButtonEventReceiver(eventReceiver);

        log.info("Event receiver and remote control client unregistered");
    }

    private class LocalAudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Transient and duckable losses are treated like a full loss. Other focus values, such
            // as a transient gain, match no case and are ignored.
            switch (focusChange) {
                case android.media.AudioManager.AUDIOFOCUS_LOSS:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log.warn("Audio focus: loss");
                    unregisterRemoteControls();
                    if (player != null) {
                        player.freeze();
                    }
                    break;
                case android.media.AudioManager.AUDIOFOCUS_GAIN:
                    log.warn("Audio focus: gain");
                    registerRemoteControls(nextSupported);
                    if (player != null) {
                        player.unfreeze();
                    }
            }
        }
    }
}
