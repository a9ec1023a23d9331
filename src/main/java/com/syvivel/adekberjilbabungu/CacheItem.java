package com.syvivel.adekberjilbabungu;

/**
 * One track's entry in the audio cache: its state, its file in the cache directory, whether the
 * file is kept, and the track's remembered playback position.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    Status status = Status.NONE;
    /**
     * The file's name inside the cache directory; null before a download is queued.
     */
    String fileName;
    /**
     * The file is downloaded and kept.
     */
    boolean pinned;
    /**
     * The remembered playback position, in milliseconds.
     */
    int position;

    /**
     * A fresh entry for a track the cache does not know.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
