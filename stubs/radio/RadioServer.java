/*
 * Stand-in (stubs/) for the internet radio server that the app's live-stream track plays from. It
 * runs on this machine and serves:
 *   /stream   the live stream: a WAV file played in a loop, at its own bitrate, to each listener;
 *   /7.html   the status line "currentlisteners,status,peaklisteners,maxlisteners,
 *             uniquelisteners,bitrate,songtitle", from its own counts;
 *   /<name>   the files of its folder, for download.
 * Start: java -cp target/classes radio.RadioServer [port] [folder] [stream file]
 * (defaults 8765, stubs/radio, chime.wav). Without a stream file the stream is offline.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioServer {
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final byte[] stream;
    private final String songTitle;
    private final int bitrate;
    /**
     * The addresses of the listeners connected now, each with its number of connections.
     */
    private final Map<String, Integer> listenerAddresses = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /**
     * streamFile null: the stream is offline.
     */
    public RadioServer(int port, File folder, File streamFile) throws IOException {
        this.folder = folder;
        this.stream = streamFile != null ? Files.readAllBytes(streamFile.toPath()) : null;
        this.songTitle = this.stream != null ? titleOf(this.stream, streamFile.getName()) : "";
        // A WAV header's byte rate (offset 28) gives the bitrate in kbps.
        this.bitrate = this.stream != null ? le32(this.stream, 28) * 8 / 1000 : 0;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        this.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio");
            t.setDaemon(true);
            return t;
        }));
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /**
     * The WAV file's INAM tag, or its file name without the extension.
     */
    private static String titleOf(byte[] wav, String fileName) {
        for (int i = 12; i + 8 <= wav.length; ) {
            String id = new String(wav, i, 4, StandardCharsets.US_ASCII);
            int size = le32(wav, i + 4);
            if (id.equals("INAM")) {
                return new String(wav, i + 8, size, StandardCharsets.UTF_8).replace("\0", "");
            }
            i += id.equals("LIST") ? 12 : 8 + size + (size & 1);
        }
        return fileName.replaceFirst("\\.[^.]*$", "");
    }

    private synchronized String statusLine() {
        return currentListeners + "," + (stream != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + bitrate + "," + songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") && (stream != null)) {
                play(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (!path.contains("..") && file.isFile()) {
                    send(exchange, 200, path.endsWith(".html") ? "text/html" : "audio/wav", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Sends the header once, then the samples in a loop, a tenth of a second at a time, until the
     * listener goes away.
     */
    private void play(HttpExchange exchange) {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The stream has no end: the header's sizes say as much as they can hold.
            byte[] header = Arrays.copyOf(stream, 44);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            out.write(header);
            int chunk = Math.max(le32(stream, 28) / 10, 1);
            int dataEnd = 44 + le32(stream, 40);
            for (int at = 44; ; at = at + chunk >= dataEnd ? 44 : at + chunk) {
                out.write(stream, at, Math.min(chunk, dataEnd - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
                listenerAddresses.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/radio");
        File streamFile = new File(folder, args.length > 2 ? args[2] : "chime.wav");
        new RadioServer(port, folder, streamFile.isFile() ? streamFile : null);
        System.out.println("Radio server on http://localhost:" + port + "/ (stream, 7.html, files of " + folder + ")");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            // Stopped.
        }
    }
}
