/*
 * Receives stream titles found by MetadataExtractor, with the start time given to getTitle.
 */
package com.lanrovia.mobile.android.audio;

interface MetadataListener {

    void onTitleChanged(String title, long startTime);
}
