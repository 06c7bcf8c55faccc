/*
 * Callbacks a Player sends to listeners registered through subscribe: track loading stages,
 * position and buffer progress, title updates, PlayerState transitions, error resets and
 * completion, plus the error callbacks inherited from ErrorListener.
 */
package com.lanrovia.mobile.android.audio;

import com.lanrovia.mobile.android.core.ErrorListener;
import com.lanrovia.mobile.android.domain.Track;

public interface PlayerEventsListener extends ErrorListener {

    void onTrackLoading();

    void onTrackLoaded(Track track);

    void onTrackPrepared();

    void onTrackPositionChanged(int position, int total);

    void onBufferChanged(int value);

    void onTitleChanged(String title);

    void onErrorReset(PlayerState old, PlayerState current);

    void onPlayerStateChanged(PlayerState old, PlayerState current);

    void onPlayingCompleted();
}
