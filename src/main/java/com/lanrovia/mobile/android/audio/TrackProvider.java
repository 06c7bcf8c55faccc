/*
 * Deprecated source of the track after a playing one; next returns nothing and takes a listener
 * for the loaded track.
 */
package com.lanrovia.mobile.android.audio;

public interface TrackProvider {

    @Deprecated
    void next(PlayingTrack currentTrack, TrackLoadedEventListener listener);
}
