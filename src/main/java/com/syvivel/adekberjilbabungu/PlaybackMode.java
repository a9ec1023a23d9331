package com.syvivel.adekberjilbabungu;

/**
 * How podcast and audio tracks are played: streamed from their source.
 */
public enum PlaybackMode {
    STREAM
}
