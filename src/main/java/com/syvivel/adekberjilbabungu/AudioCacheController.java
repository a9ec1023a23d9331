package com.syvivel.adekberjilbabungu;

/**
 * The audio cache as a screen holds it. AudioCacheService is one; the screen calls nothing through
 * this type.
 */
public interface AudioCacheController {
}
