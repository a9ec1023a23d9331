package com.syvivel.adekberjilbabungu;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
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

    void setPlaybackPosition(String key, int position) {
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

    /**
     * Writes the entries as one JSON object keyed by URI, for a cache file.
     */
    void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();
                entry.put("status", item.status.name());
                entry.put("fileName", item.fileName);
                entry.put("pinned", item.pinned);
                entry.put("position", item.position);
                json.put(e.getKey(), entry);
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the entries of a cache file that write made. Throws IOException when the file cannot be
     * read or is not a cache file.
     */
    void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = CacheItem.empty();
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.fileName = entry.optString("fileName", null);
                item.pinned = entry.getBoolean("pinned");
                item.position = entry.getInt("position");
                this.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file", e);
        }
    }
}
