/*
 * Robolectric tests that drive the audio cache through a Device. Each test starts the local radio
 * server, builds a fresh Device and launches the screen. It then either long-presses track row 2
 * and picks a context-menu group, or calls AudioCacheService directly, and runs settle() so that
 * started services, loopers and background tasks finish. Results are read from the service's
 * items, the files on disk, the cache files parsed back through AudioCacheMap, and the intents
 * Device recorded as delivered to services.
 */
package com.syvivel.adekberjilbabungu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache, driven from a track's context menu, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served by the radio server on port 8765 from stubs/radio, so the downloaded length must
     * equal that of stubs/radio/chime.wav.
     */
    private static final String CHIME = "http://localhost:8765/chime.wav";
    /**
     * Device.mediaInfo treats a source ending in /stream as a live stream with no end, and
     * cancelStopsARunningDownload relies on this download still running.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Action and extra of the play intent to AudioService; the tests read the track index back
     * from the extra.
     */
    private static final String PLAY = "com.syvivel.adekberjilbabungu.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.syvivel.adekberjilbabungu.extra.TRACK_INDEX";

    /**
     * Rebuilt before every test, so the broadcast manager and cache maps left by earlier tests are
     * reset.
     */
    private Device device;

    @Before
    public void newDevice() {
        // The server is started only once; a later call, or an IOException because the port is
        // already served, leaves it as is.
        Device.startRadio();
        device = new Device();
    }

    private AudioCacheService cache() {
        // Null until an intent or bind has created the service, so each test launches the screen
        // before calling it.
        return device.running(AudioCacheService.class);
    }

    private CacheItem.Status status(String uri) {
        return cache().getItem(uri).status;
    }

    private AudioCacheMap readCacheFile(String fileName) throws IOException {
        // Parsed apart from the service, so the assertions see what was written to disk, not the
        // service's memory.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = device.app.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    /**
     * Scans every recorded intent and keeps the last match, so a later delivery hides an earlier
     * one; a null action matches any action.
     */
    private Intent lastDeliveredTo(Class<?> service, String action) {
        Intent found = null;
        for (Intent intent : device.deliveredIntents) {
            if (intent.getComponent().getClassName().equals(service.getName()) && ((action == null) || action.equals(intent.getAction()))) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayFromTheTrackMenu() throws IOException {
        device.launch(null);
        // The download notification as it stands each time a PROGRESS event has been handled
        NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.example.adekberjilbabungu.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download starts, so each PROGRESS broadcast, the last one
        // included, adds a snapshot; the last snapshot must show the full size as both progress
        // and maximum.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // Group 12 downloads track 2 (CHIME); context() settles, so the whole download has run by
        // the time it returns.
        device.context(2, 12);
        File file = new File(cache().getFilePath(CHIME));
        long size = new File("stubs/radio/chime.wav").length();
        assertEquals(size, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, status(CHIME));
        assertTrue(cache().getItem(CHIME).pinned);
        Notification last = shown.get(shown.size() - 1);
        assertEquals(file.getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(size, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(size, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // The saved cache file must already list CHIME, not just the service's memory.
        assertTrue(readCacheFile("audio_cache.dat").isCached(CHIME));
        // Already in the cache: no notification stays, and download and play plays the file
        device.context(2, 11);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(2, lastDeliveredTo(AudioService.class, PLAY).getIntExtra(TRACK_INDEX, -1));
        // Cleared so that the PLAY check after the re-download can only pass on an intent sent by
        // that later download.
        device.deliveredIntents.clear();

        // Group 19 removes both the file on disk and the cache's record of it.
        device.context(2, 19);
        assertFalse(file.exists());
        assertFalse(cache().isCached(CHIME));

        // With the file gone, group 11 must download again before it plays.
        device.context(2, 11);
        assertEquals(size, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, status(CHIME));
        // When the download is done, the cache service sends the screen's play intent on
        assertEquals(2, lastDeliveredTo(AudioService.class, PLAY).getIntExtra(TRACK_INDEX, -1));
    }

    @Test
    public void playPauseStopAndRewindActOnTheTrack() {
        device.launch(null);
        // A non-zero position, so rewind's reset to 0 can be seen.
        cache().setPlaybackPosition(CHIME, 1500);

        device.context(2, 14);
        assertEquals(2, lastDeliveredTo(AudioService.class, PLAY).getIntExtra(TRACK_INDEX, -1));
        device.context(2, 16);
        assertNotNull(lastDeliveredTo(AudioService.class, "com.syvivel.adekberjilbabungu.audio.action.PAUSE"));
        device.context(2, 17);
        assertNotNull(lastDeliveredTo(AudioService.class, "com.syvivel.adekberjilbabungu.audio.action.STOP"));
        // Rewind is checked through the cache's stored position, not through an intent.
        device.context(2, 18);
        assertEquals(0, cache().getItem(CHIME).position);
    }

    /**
     * The timeout bounds the QUEUED loop below, which has no limit of its own.
     */
    @Test(timeout = 300000)
    public void cancelStopsARunningDownload() {
        device.launch(null);
        // The URL track is served without end here (the live stream's address), so its download
        // is still running when the person cancels it; settle() does not wait for it meanwhile.
        RecyclerView list = device.screen().findViewById(R.id.recycler);
        ((TrackListAdapter) list.getAdapter()).playlist.getItem(2).uri = STREAM;
        // From here on, settle() skips FileDownloader's worker looper, so it returns while the
        // endless download runs.
        device.waitFor(FileDownloader.class, false);
        device.context(2, 12);
        // Each settle() lets the queue move on; the loop ends once the downloader has taken the
        // item out of QUEUED.
        while (status(STREAM) == CacheItem.Status.QUEUED) {
            device.settle();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, status(STREAM));

        device.context(2, 13);
        // Waiting on the worker again lets the download see the cancel and end before the status
        // is read.
        device.waitFor(FileDownloader.class, true);
        device.settle();
        assertEquals(CacheItem.Status.CANCELLED, status(STREAM));
        // A cancelled download leaves no partial file at its path.
        assertFalse(new File(cache().getFilePath(STREAM)).exists());
    }

    @Test
    public void nextOpenLoadsTheCacheFileAndMergesTheScreensOwn() throws IOException {
        // Left by an earlier run: the app's cache file and this screen's own, each with a
        // downloaded file
        String bell = "http://localhost:8765/bell.wav";
        String other = "http://localhost:8765/other.wav";
        // Three files: the app's cache file, the screen's own file, and one that becomes current
        // only when it is loaded explicitly.
        for (String[] file : new String[][] {{"audio_cache.dat", CHIME}, {"Audio522060_cache.dat", bell}, {"other.dat", other}}) {
            AudioCacheMap map = new AudioCacheMap(null);
            // Each entry is made to look downloaded: an existing empty file at the map's own path,
            // the downloaded flag and the DOWNLOADED status.
            String path = map.createFilePath(file[1]);
            new File(path).getParentFile().mkdirs();
            assertTrue(new File(path).createNewFile());
            map.setFilePath(file[1], path);
            map.setDownloaded(file[1], true);
            map.setStatus(file[1], CacheItem.Status.DOWNLOADED);
            try (OutputStream out = device.app.openFileOutput(file[0], Context.MODE_PRIVATE)) {
                map.write(out);
            }
        }

        // The launch must load audio_cache.dat, merge Audio522060_cache.dat into it and then
        // delete the screen's file.
        device.launch(null);
        assertTrue(cache().isCached(CHIME));
        assertTrue(cache().isCached(bell));
        assertEquals(CacheItem.Status.DOWNLOADED, status(bell));
        assertFalse(device.app.getFileStreamPath("Audio522060_cache.dat").exists());

        // A load of another cache file makes it the current one
        device.app.startService(new Intent("com.example.adekberjilbabungu.AudioCache.action.LOAD_CACHE", null, device.app, AudioCacheService.class)
                .putExtra("com.example.adekberjilbabungu.extra.FILENAME", "other.dat"));
        // LOAD_CACHE with a file name makes that file current and loads its entries.
        device.settle();
        assertEquals("other.dat", cache().currentFileName);
        assertTrue(cache().isCached(other));
    }

    @Test
    public void aStatusChangeWhileTheCacheFileIsSavedIsSavedNextTime() throws IOException {
        device.launch(null);
        // The saver has written the file, but its SAVED has not reached the cache service when a
        // status changes.
        AudioCacheSaver saver = device.service(AudioCacheSaver.class);
        // Pausing the saver's worker looper lets the test choose exactly when the save runs.
        Looper worker = ReflectionHelpers.getField(saver, "mServiceLooper");
        shadowOf(worker).pause();
        // This starts AudioCacheSaver; its intent is taken from the started-service queue and
        // handed to onStartCommand directly, so settle() never delivers it.
        cache().saveCacheFile("audio_cache.dat");
        saver.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 1);
        // Idling the worker writes the file, but the SAVED reply has not yet been handled when
        // READY is set below.
        shadowOf(worker).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        cache().setItemStatus(CHIME, CacheItem.Status.READY);
        device.settle();

        device.app.startService(new Intent("com.example.adekberjilbabungu.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class)
                .putExtra("com.example.adekberjilbabungu.extra.ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED set, a write happens only if the service still counts the READY
        // change as unsaved; the file read back shows that it does.
        device.settle();
        assertEquals(CacheItem.Status.READY, readCacheFile("audio_cache.dat").getStatus(CHIME));
    }

    @Test
    public void downloadsNeedTheNetworkAndEndInErrorOnAnErrorResponseOrHtml() {
        device.launch(null);
        ShadowConnectivityManager network = shadowOf(device.app.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = device.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, group 12 must create no entry, start no FileDownloader and show
        // no download notification.
        network.setActiveNetworkInfo(null);
        device.context(2, 12);
        assertFalse(cache().hasEntry(CHIME));
        assertNull(lastDeliveredTo(FileDownloader.class, null));
        assertNull(shadowOf(device.app.getSystemService(android.app.NotificationManager.class)).getNotification(R.id.audio_download_notification));

        network.setActiveNetworkInfo(connected);
        // A missing file (an error response) and the server's 7.html status page (HTML) must each
        // end in ERROR and leave no file.
        for (String uri : new String[] {"http://localhost:8765/missing.wav", "http://localhost:8765/7.html"}) {
            cache().queueDownload(uri);
            device.settle();
            // The uri is the assertion message, so a failure names its case.
            assertEquals(uri, CacheItem.Status.ERROR, status(uri));
            assertFalse(uri, new File(cache().getFilePath(uri)).exists());
        }
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentGoesThroughTheUpdater() throws IOException {
        device.launch(null);
        // Queued while other.dat is current; the current file changes before the download ends
        cache().setCurrentFile("other.dat", false);
        cache().queueDownload(CHIME);
        cache().setCurrentFile("audio_cache.dat", false);
        device.settle();

        // The result is written only to other.dat on disk; the current map neither holds CHIME nor
        // waits for it.
        assertFalse(cache().hasEntry(CHIME));
        assertFalse(cache().isPendingDownload(CHIME));
        AudioCacheMap other = readCacheFile("other.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(CHIME));
        assertTrue(new File(other.getFilePath(CHIME)).exists());
    }
}
