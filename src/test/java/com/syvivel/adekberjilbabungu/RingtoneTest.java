/*
 * Checks the context-menu flow that makes a track the device's ringtone, notification or alarm
 * sound through SetRingtoneService. Device's media store fake records the rows it inserts. listen
 * collects the service's RINGTONE_SET and ERROR broadcasts. assertSound checks one inserted row
 * and the system setting that points at it. forgetCache unregisters the audio cache map after each
 * test, so a map registered in one test does not carry into the next. In these tests the second
 * argument of device.context picks the sound: 1 a ringtone, 2 a notification sound, 3 an alarm
 * sound.
 */
package com.syvivel.adekberjilbabungu;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The chime's URL on the local radio server, used as the cache map's key for that track.
     */
    private static final String CHIME = "http://localhost:8765/chime.wav";

    /**
     * What SetRingtoneService tells the screen: RINGTONE_SET or ERROR, in order.
     */
    private static List<String> listen(Device device) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the last word of the action is kept, since neither broadcast carries a
                // status here.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return heard;
    }

    /**
     * Reads the whole stream into memory and closes it, even when reading fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * The media store's row (from 1) is the default of its setting, flagged, in its shared folder,
     * no longer pending, and its file holds the audio.
     */
    private static void assertSound(Device device, int row, String setting, String flag, String folder, byte[] audio) throws IOException {
        // Rows are kept from index 0 while content URIs number them from 1, so row 1 is
        // rows.get(0) and URI ".../1".
        ContentValues values = device.mediaStore.rows.get(row - 1);
        // The setting must hold the row's content URI in the external audio table.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + row, Settings.System.getString(device.app.getContentResolver(), setting));
        assertTrue(values.getAsBoolean(flag));
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The fake maps the row's values to the file it stands for, whose bytes must equal the
        // expected audio.
        assertArrayEquals(audio, read(new FileInputStream(device.mediaStore.file(values))));
    }

    @After
    public void forgetCache() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void setsEachTypeAsTheDefaultSound() throws IOException {
        Device device = new Device();
        List<String> heard = listen(device);
        device.launch(null);
        // The chime is downloaded: the cache holds its copy.
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        cache.setFilePath(CHIME, cache.createFilePath(CHIME));
        cache.setDownloaded(CHIME, true);
        File copy = new File(cache.getFilePath(CHIME));
        copy.getParentFile().mkdirs();
        // Copies the stub chime to the path the cache chose; mkdirs first because that folder may
        // not exist yet.
        Files.copy(new File("stubs/radio/chime.wav").toPath(), copy.toPath());

        // Without the write-settings grant, the confirm dialog opens the settings screen; back from
        // it, the flow asks for the storage permission and sets the sound.
        device.context(0, 1);
        // Clicks the confirm dialog's positive button, which opens the system settings screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        device.settle();
        // Grants write settings on return from the settings screen; the flow then asks for storage
        // permission, and granting it sets the ringtone.
        device.answerSettings(true);
        device.answerPermission(true);
        // The grants persist, so the next two items set their sounds with no more prompts.
        device.context(1, 2);
        device.context(2, 3);

        assertEquals(asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), heard);
        // The asset tracks must match their asset bytes and the URL track its downloaded copy.
        assertSound(device, 1, Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES,
                read(device.app.getAssets().open("Audio522060/tone.wav")));
        assertSound(device, 2, Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                read(device.app.getAssets().open("Audio522060/bell.wav")));
        assertSound(device, 3, Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS,
                read(new FileInputStream("stubs/radio/chime.wav")));
    }

    @Test
    public void setsNothingWhenRefused() {
        Device device = new Device();
        List<String> heard = listen(device);
        device.launch(null);
        // With write settings already allowed there is no settings dialog; refusing storage
        // permission then ends the flow without any broadcast.
        device.allowWriteSettings(true);
        device.context(0, 2);
        device.answerPermission(false);
        assertEquals(asList(), heard);

        shadowOf(device.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A URL track that was never downloaded has no audio here.
        device.context(2, 2);
        assertEquals(asList("ERROR"), heard);
        // The live stream cannot be set; the screen shows a toast and broadcasts nothing.
        device.context(3, 2);
        assertEquals(device.app.getString(R.string.unable_to_set_live_stream, device.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted the flow stops at a toast naming the requested sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        device.context(0, 3);
        assertEquals(device.app.getString(R.string.unable_to_set_no_external_storage, device.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // A device without telephony has no ringtone to set, and is not offered the item.
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the ringtone item is not in the menu, so selecting it throws.
        assertThrows(IllegalStateException.class, () -> device.context(0, 1));

        // Of all the refused attempts only the URL track reached the service, and no row was
        // inserted.
        assertEquals(asList("ERROR"), heard);
        assertTrue(device.mediaStore.rows.isEmpty());
    }
}
