package com.syvivel.adekberjilbabungu;

/**
 * What a track-info lookup found: the title, and for a live stream its server's status line.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    private final String title;
    /**
     * 0 when the stream is offline.
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    StreamMetadata(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * One shared instance, compared by identity: the lookup found nothing.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    String getTitle() {
        return this.title;
    }
}
