package com.syvivel.adekberjilbabungu;

/**
 * A request for a track's playlist file.
 */
public class PlaylistRequest {

    public interface Callback {
        void onFilenameResult(String filename, int resultCode);

        void onPlaylistResult(PlaylistResult result);
    }
}
