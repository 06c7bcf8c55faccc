/*
 * Abstraction over the per-API-level audio managers, exposing the system audio manager, the player
 * and an optional media session, plus deprecated context registration.
 */
package com.lanrovia.mobile.android.audio;

import android.content.Context;
import android.media.session.MediaSession;

public interface AudioManager {
    android.media.AudioManager getSystemAudioManager();
    Player getPlayer();
    MediaSession getMediaSession();

    @Deprecated
    void register(Context context); // external context

    @Deprecated
    void unregister(Context context);
}
