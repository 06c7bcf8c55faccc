/*
 * Gives each PlayerEventsListener callback a body that writes one debug log line with its
 * arguments and does nothing else. Subclasses can override only the events they handle while the
 * rest still leave a trace. No state is kept between calls.
 */
package com.lanrovia.mobile.android.audio;

import com.lanrovia.mobile.android.domain.Track;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class AbstractPlayerEventsListener implements PlayerEventsListener {
    /**
     * getClass() returns the runtime subclass, so messages are tagged with the concrete listener's
     * name rather than this base class.
     */
    protected final Log log = LogFactory.getLog(getClass());

    @Override
    public void onBufferChanged(int loaded) {
        log.debug("onBufferChanged: loaded = %d", loaded);
    }

    @Override
    public void onTrackLoading() {
        log.debug("onTrackLoading");
    }

    @Override
    public void onTrackLoaded(Track track) {
        log.debug("onTrackLoaded: track = %s", track);
    }

    @Override
    public void onTrackPrepared() {
        log.debug("onTrackPrepared");
    }

    @Override
    public void onTrackPositionChanged(int position, int duration) {
        // Both values are logged exactly as received; no unit conversion happens here.
        log.debug("onTrackPositionChanged: current = %d, total = %d", position, duration);
    }

    @Override
    public void onPlayingCompleted() {
        log.debug("onPlayingCompleted");
    }

    @Override
    public void onErrorReset(PlayerState previousState, PlayerState newState) {
        log.debug("onErrorReset: previousState = %s, currentState = %s", previousState, newState);
    }

    @Override
    public void onPlayerStateChanged(PlayerState previousState, PlayerState newState) {
        log.debug("onPlayerStateChanged: previousState = %s, newState = %s", previousState, newState);
    }

    @Override
    public void onTitleChanged(String title) {
        log.debug("onTitleChanged: %s", title);
    }

    @Override
    public void onErrorOccurred(String error) {
        log.debug("onErrorOccurred: errorMessage = %s", error);
    }
}
