/*
 * Media commands; their names serve as intent action strings, as Pending does for MediaService.
 */
package com.lanrovia.mobile.android.audio;

public enum MediaAction {
    Play,
    Pause,
    Next,
    Pending
}
