package com.syvivel.adekberjilbabungu;

/**
 * The answer to a PlaylistRequest.
 */
public class PlaylistResult {
}
