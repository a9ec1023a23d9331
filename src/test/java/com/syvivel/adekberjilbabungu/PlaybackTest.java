/*
 * Robolectric tests that drive an audio player screen (Audio522060) and its AudioService through a
 * Device helper, which presses buttons, taps list rows, picks menu items and advances the clock,
 * and then check service state, view text and toasts. Some tests skip the screen, build small
 * asset playlists with assets() and steer the service with intents sent by play() and start().
 * Each test works through the one Device field. The static ShadowMediaPlayer listeners and the
 * AudioCacheService registration are shared, and the cache test clears its registration in a
 * finally block.
 */
package com.syvivel.adekberjilbabungu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix for intent extra keys; the tests append names such as TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.syvivel.adekberjilbabungu.extra.";
    /**
     * URL of the streamed track "Evening Chime". The tests check it in shared text and as a
     * player's data source, and make it fail in the error test.
     */
    private static final String CHIME = "http://localhost:8765/chime.wav";
    /** Past the end of a 2 s track, with room for the next one to begin. */
    private static final int TRACK_END = Device.TRACK_MILLIS + 100;

    /**
     * JUnit creates a new test instance per test method, so each test starts with a fresh Device.
     */
    private final Device device = new Device();

    @Test
    public void playsTracksAndTheControlsFollowTheService() {
        device.launch(null);
        AudioService service = device.running(AudioService.class);
        // On a fresh screen no track is chosen: play starts the first one.
        device.press(R.id.play);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertTrue(device.row(0).isActivated() && device.shows(R.id.pause));
        device.menu(R.id.stop);
        // The screen is torn down while the same service object stays in use, and the next launch
        // gets a new activity.
        device.controller.pause().stop().destroy();

        // AutoPlayTrack 1 picks the second row, "Bell", so its title shows at once.
        Audio522060 screen = device.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Bell", device.text(R.id.track_title));

        device.tap(0);
        assertEquals("Morning Tone", device.text(R.id.track_title));
        assertTrue(device.shows(R.id.pause) && !device.shows(R.id.play));
        // "0:02" is the 2 s track length that TRACK_END also builds on.
        assertEquals("0:02", device.text(R.id.time_total));
        device.advance(1000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals("0:01", device.text(R.id.time_current));
        // Progress is in milliseconds, so 1000 ms of play puts it at 1000 or more.
        assertTrue(seekBar.getProgress() >= 1000);

        device.press(R.id.pause);
        assertTrue(device.shows(R.id.play) && service.isPaused());
        device.advance(500);
        // After 500 ms of pause the current time is hidden: it blinks while paused.
        assertFalse("the time blinks", device.shows(R.id.time_current));
        device.press(R.id.play);
        assertTrue(device.shows(R.id.pause) && device.shows(R.id.time_current));
        assertEquals("resumed where it paused", "0:01", device.text(R.id.time_current));

        // Calls the listener directly with fromUser true, as a drag to 1500 ms would; settle()
        // then lets posted work run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        device.settle();
        assertEquals(1500, seekBar.getProgress());
        assertTrue(service.getPosition() >= 1500);

        device.press(R.id.next);
        assertEquals("Bell", device.text(R.id.track_title));
        assertTrue(device.row(1).isActivated());
        device.press(R.id.prev);
        assertEquals("Morning Tone", service.getNowPlayingText());

        device.menu(R.id.stop);
        assertTrue(service.isStopped() && device.shows(R.id.play));
        // Stop resets the shown time to the start.
        assertEquals("0:00", device.text(R.id.time_current));

        // With the service on another playlist, next moves only the screen's current track.
        Playlist other = assets("Other/list", "X");
        service.setPlaylist(other);
        device.press(R.id.next);
        assertTrue(device.row(1).isActivated());
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatSwitchAreKeptAndColourTheirIcons() {
        Audio522060 screen = device.launch(null);
        AudioService service = device.running(AudioService.class);
        // The screen keeps its modes in this preferences file under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.syvivel.adekberjilbabungu.AudioActivity", 0);

        device.press(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        device.press(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The mode is stored by its enum name.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(device.describe().contains("shuffle on, repeat on"));

        device.menu(R.id.shuffle_mode_off);
        device.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Recreating the activity leaves only stored state to restore the menu checks from.
        device.controller.recreate();
        device.settle();
        // Called by hand so the menu items get their checked state before they are read.
        device.screen().onPrepareOptionsMenu(device.menu());
        assertTrue(device.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(device.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(device.describe().contains("shuffle off, repeat on"));
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() {
        device.launch(null);
        device.menu(R.id.share);
        // With no track chosen, the share falls back to the generic "Audio" text.
        assertEquals("Listening to Audio", sharedText());
        device.tap(2);
        device.menu(R.id.share);
        // A streamed track adds its URL after the title.
        assertEquals("Listening to Evening Chime " + CHIME, sharedText());
        device.context(0, 4);
        // Sharing through device.context(0, 4) names the row-0 track, without a URL.
        assertEquals("Listening to Morning Tone", sharedText());
        device.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Only the service is created here, with no screen, and intents drive it.
        AudioService service = device.service(AudioService.class);
        Playlist playlist = assets("Audio522060/rules", "A", "B");
        service.setPlaylist(playlist);
        play(0);
        // TRACK_END is 2100 ms, which passes the track's end and leaves 100 ms for the next track
        // to start.
        device.advance(TRACK_END);
        assertEquals("off: the next track", "B", service.getNowPlayingText());
        device.advance(TRACK_END);
        assertTrue("off: play stops after the last track", service.isStopped());
        // After play stops at the end, the current index stays on the last track, B, at index 1.
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting from the last track shows the wrap to the first.
        play(1);
        device.advance(TRACK_END);
        assertEquals("all: the first track follows the last", "A", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        device.advance(TRACK_END);
        assertEquals("one: the same track again", "A", service.getNowPlayingText());
        // A position under 1000 ms shows the track restarted, not resumed.
        assertTrue(service.isPlaying() && (service.getPosition() < 1000));
    }

    @Test
    public void previousStaysAtTheFirstTrackAndShuffleFollowsTheOrder() {
        AudioService service = device.service(AudioService.class);
        Playlist playlist = assets("Audio522060/rules", "A", "B", "C", "D");
        service.setPlaylist(playlist);
        play(0);
        device.advance(1000);
        // One second into the first track with repeat off, PREVIOUS has no earlier track, so A
        // starts over.
        start("PREVIOUS");
        assertEquals("A", service.getNowPlayingText());
        assertTrue("started again", service.isPlaying() && (service.getPosition() < 1000));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start("PREVIOUS");
        // With ALL_TRACKS, PREVIOUS from index 0 wraps to index 3, D.
        assertEquals("with all repeating, the last", "D", service.getNowPlayingText());

        playlist.shuffle();
        // The track playing at shuffle time, index 3 (D), goes first, and the order stays a
        // permutation of 0 to 3.
        assertEquals("the current track leads the new order", 3, (int) playlist.order.get(0));
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3)), new TreeSet<>(playlist.order));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed order makes the run predictable. Starting at index 2 (C), the next tracks are
        // index 0 A, then 3 D, then 1 B, and then play stops because repeat is off.
        playlist.order = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        for (String next : new String[]{"A", "D", "B"}) {
            device.advance(TRACK_END);
            assertEquals(next, service.getNowPlayingText());
        }
        device.advance(TRACK_END);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each new MediaPlayer so the newest can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Any player given CHIME as its data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CHIME), new IOException("unreachable"));
        device.launch(null);
        AudioService service = device.running(AudioService.class);
        device.tap(2);
        assertEquals("Unable to play Evening Chime", device.text(R.id.track_title));
        assertTrue(service.isStopped() && device.shows(R.id.play));
        // The failed start is counted once.
        assertEquals(1, service.errorCount);

        // An error the player reports while playing ends play the same way.
        device.tap(0);
        // Raises what=1 (MEDIA_ERROR_UNKNOWN) with extra -1004 (MEDIA_ERROR_IO) on the newest
        // player, the one playing Morning Tone.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        device.settle();
        assertEquals("Unable to play Morning Tone", device.text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsEachKindOfTrackFromItsSource() throws IOException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        device.launch(null);
        AudioService service = device.running(AudioService.class);
        device.tap(2);
        // Row 2 plays straight from its URL.
        assertEquals(DataSource.toDataSource(CHIME), players.get(players.size() - 1).getDataSource());
        assertTrue(service.isStreaming());
        device.tap(3);
        device.advance(3000);
        // Row 3 is still playing after 3 s and reports a duration of -1, having no end.
        assertTrue("a live stream has no end", service.isPlaying() && (service.getDuration() == -1));

        // Builds a cache entry that marks CHIME as downloaded to a created path. An empty file is
        // written there so the path exists.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        String path = cacheMap.createFilePath(CHIME);
        cacheMap.setFilePath(CHIME, path);
        cacheMap.setDownloaded(CHIME, true);
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        // Registers the map under the service's cache file name. The finally block clears it so
        // the static registration does not leak into other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        try {
            device.tap(2);
            assertEquals("the cached copy", DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aPlayRequestWithALoadIntentPlaysOnceThePlaylistIsLoaded() {
        device.launch(null);
        device.menu(R.id.stop);
        // The screen is destroyed fully, so only the service is left to handle the request.
        device.controller.pause().stop().destroy();
        device.settle();
        AudioService service = device.running(AudioService.class);
        // With no playlist, the request can only play after the PendingIntent loads one.
        service.setPlaylist(null);
        Intent load = Audio522060_PlaylistManager.createLoadIntent(device.app, "Audio522060_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, device.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio522060/playlist_961661_805983_522060")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // TRACK_INDEX 1 selects "Bell" once the playlist is loaded.
        device.app.startService(play);
        device.settle();
        assertEquals("Audio522060/playlist_961661_805983_522060", service.getPlaylist().id);
        assertEquals("Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // No saved playlist to load: the request plays from the one the screen expands as it opens.
        start("STOP");
        service.setPlaylist(null);
        // Without the saved file, the load intent has nothing to load, and the request waits.
        device.app.deleteFile("Audio522060_playlist.json");
        device.app.startService(play);
        device.settle();
        assertFalse(service.isPlaying());
        device.launch(null);
        // Opening the screen supplies its 4-track playlist, and the waiting request then plays.
        assertEquals(4, service.getPlaylist().size());
        assertTrue(service.isPlaying());
    }

    /** A playlist of asset tracks with these titles, alternating the two asset files. */
    private static Playlist assets(String id, String... titles) {
        String[] files = new String[titles.length];
        for (int i = 0; i < files.length; i++) {
            // Even indexes get tone.wav and odd ones bell.wav; for A, B, C, D that gives tone,
            // bell, tone, bell.
            files[i] = (i % 2 == 0) ? "tone.wav" : "bell.wav";
        }
        // The last two columns are passed empty.
        return new Playlist.Builder(id, id).addTracks(files, titles, new String[0], new String[0]).build();
    }

    private void play(int index) {
        // Starts the track at this index of the service's playlist, then lets queued work finish.
        device.app.startService(new Intent(AudioService.ACTION_PLAY, null, device.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        device.settle();
    }

    private void start(String action) {
        // Builds the full action from a short name such as "PREVIOUS" or "STOP".
        device.app.startService(new Intent("com.syvivel.adekberjilbabungu.audio.action." + action, null, device.app, AudioService.class));
        device.settle();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read once.
        Intent intent = shadowOf(device.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
