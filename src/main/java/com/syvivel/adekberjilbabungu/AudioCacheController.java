package com.syvivel.adekberjilbabungu;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache.
 */
public interface AudioCacheController {
    boolean queueDownload(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    void setItemStatus(String key, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean hasEntry(String key);
}
