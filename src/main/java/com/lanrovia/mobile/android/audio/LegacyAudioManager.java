/*
 * Audio manager for API levels below Ice Cream Sandwich. It only requests music-stream audio focus
 * and owns a SimplePlayer. It offers no media session, remote controls or context registration;
 * those methods just log a warning. Any focus loss, transient or duckable included, freezes the
 * player, and regaining full focus unfreezes it.
 */
package com.lanrovia.mobile.android.audio;

import android.content.Context;
import android.media.session.MediaSession;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class LegacyAudioManager implements AudioManager {
    protected final Log log = LogFactory.getLog(getClass());

    private final android.media.AudioManager audioManager;
    private final SimplePlayer player;
    /**
     * Built as a field initializer, so it already exists when the constructor passes it to
     * requestAudioFocus.
     */
    private final android.media.AudioManager.OnAudioFocusChangeListener audioFocusListener = new LocalAudioFocusListener();

    LegacyAudioManager(Context context, TrackProvider provider) {
        audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(audioFocusListener, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);
        } else {
            log.warn("Cannot get system audio manager");
        }
        // Assigned after focus is requested, so the listener null-checks player in case a callback
        // arrives first; created even without a system audio manager.
        player = new SimplePlayer(provider, context);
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

    private class LocalAudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus values other than these four match no case and leave the player as it is.
            switch (focusChange) {
                case android.media.AudioManager.AUDIOFOCUS_LOSS:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log.warn("Audio focus: loss");
                    if (player != null) {
                        player.freeze();
                    }
                    break;
                case android.media.AudioManager.AUDIOFOCUS_GAIN:
                    log.warn("Audio focus: gain");
                    if (player != null) {
                        player.unfreeze();
                    }
            }
        }
    }
}
