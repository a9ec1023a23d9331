package com.syvivel.adekberjilbabungu;

/**
 * A track's tags.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
