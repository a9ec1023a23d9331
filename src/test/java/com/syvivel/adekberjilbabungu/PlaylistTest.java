/*
 * Checks the playlist manager service through the app's screen under Robolectric. Each test
 * launches a Device and records the manager's local broadcasts with listen. It then compares them
 * with the row titles on screen and with the status that readStatus reads back. reopenWith closes
 * the screen, overwrites the saved JSON file and launches again. holdManager pauses the service's
 * looper so the intents sent after it queue up until the next settle. listen must be registered
 * before launch to hear the first broadcasts, and holdManager must run before the intents it is
 * meant to hold.
 */
package com.syvivel.adekberjilbabungu;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The playlist file in the app's private files directory, written by the manager on save and
     * read on load.
     */
    private static final String FILENAME = "Audio522060_playlist.json";
    /**
     * Broadcasts are named PREFIX + "broadcast." + word and service actions PREFIX + "action." +
     * word.
     */
    private static final String PREFIX = "com.example.adekberjilbabungu.Audio522060.PlaylistManager.";

    /**
     * The manager's broadcasts, in order, each as its last word and the STATUS it carries.
     */
    private static List<String> listen(Device device) {
        // The receiver fills this list as broadcasts arrive, so tests read it after settle and
        // clear it between phases.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action from the manager does not
        // match the filter.
        for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches a filter only if the filter holds every category of the intent, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot plus the STATUS extra, e.g. PREFIX +
                // "broadcast.PLAYLIST_SAVED" with no extra becomes "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra("com.example.adekberjilbabungu.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return heard;
    }

    private static List<String> rows(Device device) {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter, and each title is read from the row view that
        // device.row returns for that position.
        RecyclerView list = device.screen().findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) device.row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private static PlaylistStatus status(Device device) {
        // The persisted status, which stays readable after the broadcasts are gone.
        return Audio522060_PlaylistManager.readStatus(device.app);
    }

    /**
     * The screen goes away (saving its playlist), the saved file is replaced with the text, and
     * the screen opens again.
     */
    private static void reopenWith(Device device, String text) throws Exception {
        // Tearing the screen down first lets its own save run (the leading PLAYLIST_SAVED in the
        // expected lists), so that save cannot overwrite the text written next.
        device.controller.pause().stop().destroy();
        device.settle();
        // Writes the text as UTF-8, replacing whatever the screen just saved.
        Files.write(device.app.getFileStreamPath(FILENAME).toPath(), text.getBytes(StandardCharsets.UTF_8));
        device.launch(null);
    }

    /**
     * The manager's worker takes up nothing until the device idles it, so a CANCEL sent now
     * arrives while the intents before it are still in progress.
     */
    private static void holdManager(Device device) {
        Audio522060_PlaylistManager manager = device.service(Audio522060_PlaylistManager.class);
        // Reads the service's private looper by field name and pauses its shadow, so nothing
        // queued on it runs yet.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
    }

    @Test
    public void firstOpenExpandsAndSavesAndTheNextOpenLoadsTheSavedFile() throws Exception {
        Device device = new Device();
        List<String> heard = listen(device);
        device.launch(null);
        // No file exists on a first launch, so loading reports NOT_FOUND and the playlist is
        // expanded and then saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        // The expanded playlist shows exactly the titles from the track title array, in order.
        assertEquals(asList(device.app.getResources().getStringArray(R.array.Audio522060_track_titles)), rows(device));
        assertEquals(PlaylistStatus.SAVED, status(device));
        File saved = device.app.getFileStreamPath(FILENAME);
        // The saved JSON carries a millisecond timestamp, which must lie within 60000 ms of now.
        long savedAt = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
        assertTrue(Math.abs(System.currentTimeMillis() - savedAt) < 60000L);

        // The refresh item spins while the playlist is expanded again.
        MenuItem refresh = device.menu().findItem(R.id.refresh);
        // Selecting refresh expands the action view at once; it collapses only after settle lets
        // the expansion finish.
        device.screen().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.settle();
        assertFalse(refresh.isActionViewExpanded());

        List<String> titles = rows(device);
        // A full teardown saves the playlist, so the next launch finds a fresh file.
        device.controller.pause().stop().destroy();
        device.settle();
        heard.clear();
        device.launch(null);
        // With a fresh file the manager loads and saves without expanding, and the rows match the
        // titles shown before.
        assertEquals(asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), heard);
        assertEquals(titles, rows(device));
        assertEquals(PlaylistStatus.SAVED, status(device));
    }

    @Test
    public void staleCorruptAndUnnamedFilesAreNotLoaded() throws Exception {
        Device device = new Device();
        List<String> heard = listen(device);
        device.launch(null);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(device.app.getFileStreamPath(FILENAME).toPath()), StandardCharsets.UTF_8));
        heard.clear();
        // Backdates the timestamp by 86400000 + 60000 ms, which the manager reports as STALE
        // before expanding a new playlist.
        reopenWith(device, saved.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L).toString());
        assertEquals(asList("PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        heard.clear();
        // Truncated JSON fails to parse, giving ERROR_LOADING and again a fresh expansion.
        reopenWith(device, "{\"timestamp\": 1");
        assertEquals(asList("PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        // The fallback expansion yields four rows.
        assertEquals(4, rows(device).size());

        heard.clear();
        // A load or save by hand with an empty file name is broadcast as ERROR carrying the
        // status, not as PLAYLIST_NOT_LOADED.
        device.app.startService(Audio522060_PlaylistManager.createLoadIntent(device.app, ""));
        device.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status(device));
        device.app.startService(new Intent(PREFIX + "action.SAVE", null, device.app, Audio522060_PlaylistManager.class)
                .putExtra("com.example.adekberjilbabungu.PlaylistManager.extra.FILENAME", ""));
        device.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status(device));
        // The list was cleared before the two calls, so only their ERROR broadcasts are in it.
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        Device device = new Device();
        List<String> heard = listen(device);
        device.launch(null);
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, device.app, Audio522060_PlaylistManager.class);

        heard.clear();
        holdManager(device);
        // The load and the cancel both wait on the paused looper, so the cancel meets a load
        // already in progress once settle runs them.
        device.app.startService(Audio522060_PlaylistManager.createLoadIntent(device.app, FILENAME));
        device.app.startService(cancel);
        device.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(device));
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);

        heard.clear();
        holdManager(device);
        // The refresh item starts an expansion, which the held worker cannot finish before the
        // cancel arrives.
        device.screen().onOptionsItemSelected(device.menu().findItem(R.id.refresh));
        device.app.startService(cancel);
        device.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(device));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);
    }
}
