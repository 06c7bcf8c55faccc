package com.lanrovia.mobile.android.audio;

public interface Player {

    /**
     * The startPlayingForcefully flag is passed as false by the media button path.
     */
    void next(boolean startPlayingForcefully);

    void pauseOrResume();

    void refresh();

    void subscribe(PlayerEventsListener listener);
}
