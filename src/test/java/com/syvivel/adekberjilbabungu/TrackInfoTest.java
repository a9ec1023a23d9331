/*
 * Checks the track info dialog (context item 6) for an asset track, a downloaded URL track and the
 * live stream. shown reads each dialog field and returns null when the view is hidden. The tests
 * that show URL or stream tracks start the radio server before launching. statusLineRules serves a
 * status page from a local HttpServer at /7.html. It points the playlist's live row at that server
 * through streamInfo and checks how the comma-separated line becomes the status text, and that a
 * bad line makes the lookup fail.
 */
package com.syvivel.adekberjilbabungu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The track info dialog (context-menu group 6) for each kind of track, and the live stream's
 * status-line rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int TRACK_INFO = 6;

    /**
     * The text the track info dialog shows in the view, or null when the view is hidden.
     */
    private static String shown(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be open, so each read is of the dialog now on screen.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(viewId);
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void assetFileShowsTheTitleFromItsTag() {
        Device device = new Device();
        device.launch(null);
        device.context(1, TRACK_INFO);

        // The title field joins the title with the title from the file's tag, separated by a blank
        // line.
        assertEquals("Bell\n\nBell Song", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A higher tone that ships with the app.", shown(R.id.description_text));
    }

    @Test
    public void urlFileShowsTheTitleFromItsTag() {
        Device.startRadio();
        Device device = new Device();
        device.launch(null);
        device.context(2, TRACK_INFO);

        assertEquals("Evening Chime\n\nEvening Chime", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A chime to download from the radio server.", shown(R.id.description_text));
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void liveStreamShowsSongTitleAndStatusAndSurvivesRecreation() {
        // The short screen of the qualifiers above makes the dialog's content scroll, which the
        // recreation check relies on.
        Device.startRadio();
        Device device = new Device();
        device.launch(null);
        device.context(3, TRACK_INFO);

        assertEquals("Radio Live\n\nEvening Chime", shown(R.id.title_text));
        String status = shown(R.id.shoutcast_text);
        // Listener counts depend on the running radio server, so only the shape and the fixed
        // maximum and bitrate are pinned.
        assertTrue(status, status.matches("Stream is online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\n"
                + "Maximum listeners: 32\nBitrate: 128 kbps"));
        assertEquals("The radio server's live stream.", shown(R.id.description_text));

        // On this short screen the dialog scrolls.
        ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 30);
        // Recreation must rebuild the dialog on the new activity with the same fields and the same
        // 30 px scroll position.
        device.controller.recreate();
        device.settle();
        assertSame(device.screen(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Radio Live\n\nEvening Chime", shown(R.id.title_text));
        assertEquals(status, shown(R.id.shoutcast_text));
        assertEquals(30, ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
    }

    /**
     * Points the live-stream row at the URI, asks for its track info and closes the dialog again.
     */
    private static String[] streamInfo(Device device, String uri) {
        // Reads the screen's private playlist by field name and changes the stream row's URI in
        // place; the change lasts for later calls.
        Playlist playlist = ReflectionHelpers.getField(device.screen(), "playlist");
        playlist.getItem(3).uri = uri;
        device.context(3, TRACK_INFO);
        String[] info = {shown(R.id.title_text), shown(R.id.shoutcast_text)};
        // Cancelling and settling closes the dialog so the next call reads a fresh one.
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        return info;
    }

    @Test
    public void statusLineRules() throws Exception {
        Device device = new Device();
        device.launch(null);
        AtomicReference<String> page = new AtomicReference<>();
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back below to build the host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The lookup fetches /7.html on the stream's host whatever the stream's path, so the URIs
        // below differ only in that path; each fetch is counted.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://localhost:" + server.getAddress().getPort();
        String[] info;
        try {
            // Each field in its place; the song title may hold commas.
            page.set("<html><body>5,1,7,32,3,128,Song, live</body></html>");
            info = streamInfo(device, host + "/ok");
            assertEquals("Radio Live\n\nSong, live", info[0]);
            assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbps", info[1]);
            // A line that does not parse fails the lookup: title and description alone, and the
            // stream is not asked again.
            page.set("<html><body>Server is busy</body></html>");
            // The first /stream lookup fetches the bad page; the second is refused without a
            // fetch, so only two fetches are counted, one for /ok and one for /stream.
            assertEquals("Radio Live", streamInfo(device, host + "/stream")[0]);
            assertNull(streamInfo(device, host + "/stream")[1]);
            assertEquals(2, asked.get());
            // The screen remembers the last URI whose status line failed to parse.
            assertEquals(host + "/stream", device.screen().lastBadHtml);
            // A word in place of the peak count also fails the parse.
            page.set("<html><body>1,1,many,32,1,128,Song</body></html>");
            assertNull(streamInfo(device, host + "/live")[1]);
            assertEquals(host + "/live", device.screen().lastBadHtml);
        } finally {
            server.stop(0);
        }

        // A server without a stream reports it offline, with no song title.
        int port;
        // Opens and closes a socket only to find a free port for the radio server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        radio.RadioServer offline = new radio.RadioServer(port, new File("stubs/radio"), null);
        try {
            info = streamInfo(device, "http://localhost:" + port + "/stream");
            assertEquals("Radio Live", info[0]);
            // A radio server that has no stream answers with zeros and the offline line, and the
            // title falls back to the row's own.
            assertEquals("Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 0 kbps", info[1]);
        } finally {
            offline.stop();
        }
    }
}
