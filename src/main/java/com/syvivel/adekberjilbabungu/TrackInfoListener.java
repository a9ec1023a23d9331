/*
 * A single callback through which a listener is handed a TrackInfo.
 */
package com.syvivel.adekberjilbabungu;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
