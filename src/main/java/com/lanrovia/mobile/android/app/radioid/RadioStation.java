package com.lanrovia.mobile.android.app.radioid;

import java.util.LinkedList;
import java.util.List;

/**
 * A station of the app's list: its drawable, its description and the stream URLs to try in turn.
 */
class RadioStation {

    private final int id;

    private final String name;

    private final int imageResourceId;

    private final String description;

    /**
     * A copy of the given URLs, since shiftStreams rotates it and the given lists are fixed in
     * size.
     */
    private final LinkedList<String> audioUrls;

    RadioStation(int id, String name, int imageResourceId, String description, List<String> audioUrls) {
        this.id = id;
        this.name = name;
        this.imageResourceId = imageResourceId;
        this.description = description;
        // The copy is also a LinkedList, so both ends can be taken and added in constant time.
        this.audioUrls = new LinkedList<String>(audioUrls);
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    int getImageResourceId() {
        return imageResourceId;
    }

    String getDescription() {
        return description;
    }

    /**
     * The stream to play now: the first of the list.
     */
    synchronized String getAudioUrl() {
        return audioUrls.peekFirst();
    }

    /**
     * Moves the last stream URL to the front, as domain.RadioStation does, so after a failure
     * another stream is tried.
     */
    synchronized void shiftStreams() {
        // Without this guard pollLast would give null and addFirst would store it as a URL. For
        // [a, b, c] one shift gives [c, a, b].
        if (!audioUrls.isEmpty()) {
            audioUrls.addFirst(audioUrls.pollLast());
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
