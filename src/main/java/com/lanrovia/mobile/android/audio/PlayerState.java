/*
 * The three playback states reported through PlayerEventsListener state callbacks.
 */
package com.lanrovia.mobile.android.audio;

public enum PlayerState {
    Playing,
    Paused,
    Pending
}
