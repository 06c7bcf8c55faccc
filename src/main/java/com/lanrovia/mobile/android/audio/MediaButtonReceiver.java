/*
 * Turns broadcasts into player commands: hardware media button key events, and the plain "Next"
 * and "Play" actions carried by intents built for this receiver. The player comes from
 * AudioManagerRegistry, so broadcasts that arrive before an audio manager exists are dropped with
 * a warning. Next goes through SimplePlayer.safeNext when the player is a SimplePlayer, otherwise
 * through next(false). Play, pause and play/pause all go through pauseOrResume.
 */
package com.lanrovia.mobile.android.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class MediaButtonReceiver extends BroadcastReceiver {
    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            log.warn("Intent is undefined");
            return;
        }
        String action = intent.getAction();
        log.debug("Received intent: %s (action = %s, extras = %s)", intent, action, intent.getExtras());
        if (action == null) {
            log.warn("Action is undefined");
            return;
        }

        Player player = AudioManagerRegistry.getPlayer();
        if (player == null) {
            log.warn("Player is not available yet");
            return;
        }

        switch (action) {
            case Intent.ACTION_MEDIA_BUTTON:
                // A media button intent without a key event extra is ignored.
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null) {
                    log.debug("Key event: %s", keyEvent);
                    // Only key releases act, so one press, with its down and up events, triggers
                    // one command; other key codes are ignored.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        int keyCode = keyEvent.getKeyCode();
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                log.debug("Action.MediaButton.Up.Next");
                                if (player instanceof SimplePlayer) {
                                    ((SimplePlayer) player).safeNext();
                                } else {
                                    player.next(false);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                log.debug("Action.MediaButton.Up.(Play|Pause)");
                                player.pauseOrResume();
                                break;
                        }
                    }
                }
                break;
            // These labels equal MediaAction.Next.name() and MediaAction.Play.name(); any other
            // action, "Pause" included, matches no case and is ignored.
            case "Next":
                log.debug("Action.Next");
                if (player instanceof SimplePlayer) {
                    ((SimplePlayer) player).safeNext();
                } else {
                    player.next(false);
                }
                break;
            case "Play":
                log.debug("Action.Play");
                // Play uses the same pauseOrResume toggle as the pause and play/pause keys.
                player.pauseOrResume();
                break;
        }
    }
}
