/*
 * Receives a track once loading finishes; TrackProvider.next takes one as its callback.
 */
package com.lanrovia.mobile.android.audio;

import com.lanrovia.mobile.android.domain.Track;

public interface TrackLoadedEventListener {

    void onLoaded(Track track);
}
