package com.syvivel.adekberjilbabungu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status: its server's status line, /7.html at the stream URL's host and
 * port, whose page body is "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle". An unreachable server or a line that does not parse is an error.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata lookUp(String source) throws Exception {
        URL stream = new URL(source);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // A SHOUTcast server sends the status page, not the stream, only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla");
        StringBuilder page = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                page.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status line: " + page);
        }
        StreamMetadata metadata = new StreamMetadata(fields[6]);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
