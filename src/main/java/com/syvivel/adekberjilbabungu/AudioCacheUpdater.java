package com.syvivel.adekberjilbabungu;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * in the file) and writes the file, on its worker thread. Broadcasts SAVED with KEY, PATH and the
 * autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts it with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.adekberjilbabungu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.KEY");
        String path = intent.getStringExtra("com.example.adekberjilbabungu.extra.PATH");
        Intent broadcast = new Intent("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A file never saved starts empty
                }
            }
            cacheMap.setFilePath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
            broadcast.setAction("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", intent.getBooleanExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.adekberjilbabungu.extra.KEY", key);
        broadcast.putExtra("com.example.adekberjilbabungu.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
