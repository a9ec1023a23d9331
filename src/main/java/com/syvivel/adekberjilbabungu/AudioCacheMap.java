package com.syvivel.adekberjilbabungu;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by track URI. Cached files live in the app's folder on external
 * storage. Every change of an entry's status is told to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String toPath, boolean success);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    static final AudioCacheMap NULL_MAP = new AudioCacheMap(null);

    DeleteResultListener deleteListener;
    StatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    boolean hasEntry(String key) {
        return (key != null) && this.items.containsKey(key);
    }

    /**
     * Non-null: a key without an entry gives an empty item.
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Marks the entry's file as downloaded and kept, or not.
     */
    void setDownloaded(String key, boolean downloaded) {
        entry(key).pinned = downloaded;
    }

    boolean isCached(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return (item != null) && item.pinned && (item.fileName != null);
    }

    void setProgress(String key, int position) {
        entry(key).position = position;
    }

    /**
     * Adds the other map's entries for the keys this map does not have.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            if (!this.items.containsKey(e.getKey())) {
                this.items.put(e.getKey(), e.getValue());
            }
        }
    }

    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.syvivel.adekberjilbabungu/files/audio_cache").getPath();
    }

    /**
     * A path in the cache directory for the key: its last path segment, made unique by the key's
     * hash. For example "http://host/a/chime.wav" gives ".../1a2b3c4d_chime.wav".
     */
    String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    void setFilePath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /**
     * "" when the entry has no file.
     */
    String getFilePath(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return (item != null) && (item.fileName != null) ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }
}
