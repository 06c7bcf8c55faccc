/*
 * Holds a single process-wide AudioManager, created on the first getAudioManager call under the
 * class lock. The API level picks the type: LegacyAudioManager below Ice Cream Sandwich,
 * IceCreamSandwichAudioManager below Lollipop, LollipopAudioManager otherwise. Later calls ignore
 * their context, provider and canPlayNext arguments and return the same instance. getPlayer lets
 * package code such as MediaButtonReceiver reach the player, and returns null before the manager
 * exists.
 */
package com.lanrovia.mobile.android.audio;

import android.content.Context;
import android.os.Build;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class AudioManagerRegistry {
    private static final Log log = LogFactory.getLog(AudioManagerRegistry.class);

    private static AudioManager audioManager;

    public static synchronized AudioManager getAudioManager(Context context, TrackProvider provider, boolean canPlayNext) {
        if (audioManager == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                audioManager = new LegacyAudioManager(context, provider);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                audioManager = new IceCreamSandwichAudioManager(context, provider, canPlayNext);
            } else {
                audioManager = new LollipopAudioManager(context, provider);
            }
            log.info("New audio manager created: %s", audioManager.getClass().getSimpleName());
        }
        return audioManager;
    }

    static Player getPlayer() {
        return audioManager != null ? audioManager.getPlayer() : null;
    }
}
