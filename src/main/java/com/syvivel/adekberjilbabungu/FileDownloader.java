package com.syvivel.adekberjilbabungu;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's URI and cache
 * file name, so AudioCacheService can tell which cache file the download belongs to. CANCEL is
 * handled in onStartCommand, so it can stop the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.example.adekberjilbabungu.FileDownloader.action.CANCEL";

    /**
     * For each URI, the time of its latest cancel request. Downloads of that URI requested at or
     * before that time are cancelled, whether they are running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker downloads. The CANCEL intent is still
        // queued through super, so the service stops only after it, and does nothing there.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
            if (uri != null) {
                this.cancelTimes.put(uri, intent.getLongExtra("com.example.adekberjilbabungu.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.adekberjilbabungu.extra.TO_PATH");
        String cacheFileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME");
        long timestamp = intent.getLongExtra("com.example.adekberjilbabungu.extra.TIMESTAMP", 0);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.adekberjilbabungu.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);

        if (isCancelled(uri, timestamp)) {
            send(event("CANCELLED", uri, toPath, cacheFileName));
            return;
        }
        send(event("DOWNLOADING", uri, toPath, cacheFileName));

        // Without OVERWRITE a file already at the path is kept and counts as the download.
        if (!intent.getBooleanExtra("com.example.adekberjilbabungu.extra.OVERWRITE", false) && file.exists()) {
            sendDownloaded(intent, uri, toPath, cacheFileName);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.example.adekberjilbabungu.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The MIME type without its parameters, such as "; charset=utf-8"
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if ((unacceptableTypes != null) && unacceptableTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!(cancelled = isCancelled(uri, timestamp)) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = event("PROGRESS", uri, toPath, cacheFileName);
                    progress.putExtra("com.example.adekberjilbabungu.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.example.adekberjilbabungu.extra.TOTAL_BYTES", totalBytes);
                    send(progress);
                }
            }
            if (cancelled) {
                // The part already written is no use
                file.delete();
                send(event("CANCELLED", uri, toPath, cacheFileName));
            } else {
                sendDownloaded(intent, uri, toPath, cacheFileName);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = event("ERROR", uri, toPath, cacheFileName);
            error.putExtra("com.example.adekberjilbabungu.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * DOWNLOADED hands back the request's autoplay extras, which AudioCacheService acts on.
     */
    private void sendDownloaded(Intent request, String uri, String toPath, String cacheFileName) {
        Intent downloaded = event("DOWNLOADED", uri, toPath, cacheFileName);
        downloaded.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", request.getBooleanExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloaded.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        send(downloaded);
    }

    private static Intent event(String name, String uri, String toPath, String cacheFileName) {
        Intent intent = new Intent("com.example.adekberjilbabungu.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", uri);
        intent.putExtra("com.example.adekberjilbabungu.extra.TO_PATH", toPath);
        intent.putExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
