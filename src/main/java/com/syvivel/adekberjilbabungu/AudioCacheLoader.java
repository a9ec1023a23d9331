package com.syvivel.adekberjilbabungu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files on its worker thread and makes its map reachable
 * through AudioCacheService.getCacheMap: the entries go into the map already registered under the
 * file's name (AudioCacheService registers an empty one before it loads its current file), or the
 * loaded map is registered. Then it broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.adekberjilbabungu.extra.MERGE_AND_DELETE", false);
        String result;
        AudioCacheMap loaded = new AudioCacheMap(null);
        try (InputStream in = openFileInput(fileName)) {
            loaded.read(in);
            AudioCacheMap registered = AudioCacheService.getCacheMap(fileName);
            if (registered != null) {
                // Entries the registered map got meanwhile are newer than the file's
                registered.merge(loaded);
            } else {
                AudioCacheService.registerCacheMap(fileName, loaded);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.adekberjilbabungu.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.adekberjilbabungu.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.adekberjilbabungu.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
