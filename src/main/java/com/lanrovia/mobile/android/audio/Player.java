package com.lanrovia.mobile.android.audio;

public interface Player {

    /**
     * The rollback flag is passed as false by the media button path.
     */
    void next(boolean rollback);

    void pauseOrResume();

    void refresh();

    void subscribe(PlayerEventsListener listener);
}
