package com.syvivel.adekberjilbabungu;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio into
 * the shared Ringtones, Notifications or Alarms folder, adds it to the media store with the
 * matching flag and makes it the default sound of its type. The screen hears RINGTONE_SET, or
 * ERROR when the track cannot be set.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.syvivel.adekberjilbabungu.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.syvivel.adekberjilbabungu.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.syvivel.adekberjilbabungu.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.syvivel.adekberjilbabungu.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.syvivel.adekberjilbabungu.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            set = setDefaultSound(intent.<AudioItem>getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            // The media store refuses the row or the file, or settings may not be written.
            e.printStackTrace();
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Type 1 is a ringtone, 2 a notification sound and 4 an alarm sound, as in RingtoneManager.
     * From API 29 on the media store places the file in the shared folder (RELATIVE_PATH) and
     * keeps it hidden while pending; before that the row names the file's path (DATA). Either
     * way the audio is written through the media store's Uri. False when the track has no audio
     * here or the type is unknown.
     */
    private boolean setDefaultSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        InputStream audio = (item != null) ? openAudio(item, folder) : null;
        if (audio == null) {
            return false;
        }
        try {
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                shared.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getPath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = audio.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            audio.close();
        }
    }

    /**
     * An asset track is read from the playlist's asset folder, a URL track from its copy in the
     * audio cache. Null for a track with no copy in the cache, such as a live stream.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        if ((cache == null) || !cache.isCached(item.uri)) {
            return null;
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }
}
