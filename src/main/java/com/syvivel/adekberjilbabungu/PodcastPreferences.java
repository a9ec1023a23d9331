/*
 * Reads the playback mode stored under PLAYBACK_MODE in the private PodcastPreferences store.
 */
package com.syvivel.adekberjilbabungu;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode; STREAM when none is stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        // A stored string that names no PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
