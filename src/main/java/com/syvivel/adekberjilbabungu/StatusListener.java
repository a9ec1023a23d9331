/*
 * A single callback that hands a listener a key together with a CacheItem.Status.
 */
package com.syvivel.adekberjilbabungu;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
