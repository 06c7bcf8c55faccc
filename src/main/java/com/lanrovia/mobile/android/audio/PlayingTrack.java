/*
 * Extends a Track with a playback position and total length, both read and written through
 * synchronized accessors so updates made on one thread are seen on others. The single-argument
 * constructor copies another PlayingTrack, its position and length included, while super(other)
 * carries over the Track data.
 */
package com.lanrovia.mobile.android.audio;

import com.lanrovia.mobile.android.domain.Track;

public class PlayingTrack extends Track {
    private int currentPosition;
    private int totalLength;

    public PlayingTrack(PlayingTrack other) {
        this(other, other.getCurrentPosition(), other.getTotalLength());
    }

    public PlayingTrack(Track other, int currentPosition, int totalLength) {
        super(other);
        this.currentPosition = currentPosition;
        this.totalLength = totalLength;
    }

    public synchronized int getCurrentPosition() {
        return currentPosition;
    }

    public synchronized void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public synchronized int getTotalLength() {
        return totalLength;
    }

    public synchronized void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }
}
