/*
 * Runs an Android service that holds the current audio cache map, a set of items with status, file
 * path, playback position and a downloaded flag. It drives downloads, loads and saves of that map
 * by starting separate worker services, then reacts to the results those workers broadcast through
 * LocalBroadcastManager. Commands arrive through onStartCommand or through direct calls on a bound
 * instance. Four inner receivers turn worker events into status changes on the map and into
 * AudioCache broadcasts of their own. A static registry keyed by cache file name shares maps
 * across instances, and change and save timestamps decide when saving is needed. A count of active
 * downloads keeps the service in the foreground with a progress notification until the last one
 * ends, when unsaved changes are written.
 */
package com.syvivel.adekberjilbabungu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods directly, and onStartCommand maps action strings onto the
 * same methods. Most work is guarded on cacheMap being non-null, because closeCache and onDestroy
 * set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by every instance in the process, created on first registration and keyed by cache
     * file name. A file's map stays here after it stops being current, and is removed only by
     * registerCacheMap with a null map or by a merge-and-delete load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamped by mapStatusListener on each status change and by the loader receiver after a load
     * or merge, then compared with lastSavedTime by hasUnsavedChanges. Both start at 0, so a fresh
     * service reports nothing to save.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, and then to savingStartTime rather than the finish time, so a
     * change that lands while the saver is running still counts as unsaved.
     */
    private long lastSavedTime;
    /**
     * When the save of savingFileName started: changes after it may be missing from the file.
     */
    private long savingStartTime;
    /**
     * Name of the file whose save is in flight, or empty. Saver results for any other name are
     * ignored, and startSave will not start a second save of this name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or empty. Only a plain LOADED event for this name
     * makes a file current, and starting a load of another name replaces it.
     */
    private String loadingFileName;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set for one update
     * carry into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by enqueueDownload as each download starts, and lowered when a counted download
     * finishes, is cancelled or fails. It is clamped at zero, and reaching zero saves pending
     * changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Optional extra listener; mapStatusListener forwards each status change to it after
     * broadcasting the change.
     */
    private StatusListener statusListener;

    // Broadcast receiver for this class
    //
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles the downloader's five events, each for one key in FROM_URI; empty keys are
         * ignored. An event is acted on when it names the current cache file or when its key
         * already has an entry in the current map. DOWNLOADED, CANCELLED and ERROR remove the key
         * from pendingDownloads and, if the download was counted, lower activeDownloads.
         * DOWNLOADING only records the key as pending, because the count is raised by
         * enqueueDownload alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Is this event for the current cache file?
            String audioCacheFileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME");
            // An event without AUDIO_CACHE_FILENAME never counts as the current file and is
            // handled only through a hasEntry match. An empty name matches while no file is
            // current, since currentFileName is then also empty.
            boolean isCurrentFile = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);
            if ("com.example.adekberjilbabungu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Add key to list of pending downloads
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        // Get the destination path
                        String toUri = intent.getStringExtra("com.example.adekberjilbabungu.extra.TO_PATH");
                        // Update cache map
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Recording the key as pending lets a later finishing event lower the
                        // count even when that event is not for the current file.
                        addPendingDownload(key);
                        // Broadcast the event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.TO_PATH", toUri);
                        // Re-sent as the AudioCache DOWNLOADING action with the same FROM_URI and
                        // TO_PATH values.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.example.adekberjilbabungu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get key from intent
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        // Get the destination path
                        String toUri = intent.getStringExtra("com.example.adekberjilbabungu.extra.TO_PATH");
                        // Update cache map
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Check if we're supposed to broadcast an intent
                        if (intent.getBooleanExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is skipped without error; the download is
                            // still recorded and broadcast below.
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Must be computed before the key is removed from pendingDownloads just
                        // below, because isPendingDownload would return false after the removal.
                        boolean decreaseActiveDownloads = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // pendingDownloads is kept null whenever it is empty, and
                            // isPendingDownload and addPendingDownload both treat null as the
                            // empty set.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Broadcast the event
                        broadcastDownloaded(key, toUri);
                        if (decreaseActiveDownloads) {
                            activeDownloads--;
                            // Example: with two counted downloads, the first DOWNLOADED leaves 1
                            // and nothing else happens. The second leaves 0, so unsaved changes
                            // are saved and stopForeground(true) removes the notification. The
                            // clamp stops extra finishing events from driving the count below
                            // zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the key matched the current map above. An event for
                    // another cache file goes to AudioCacheUpdater with all original extras, plus
                    // the file name, key and path, but only if all three are non-empty.
                    if (!isCurrentFile) {
                        // Send to background Updater service to set as downloaded
                        String toPath = intent.getStringExtra("com.example.adekberjilbabungu.extra.TO_PATH");
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty() &&
                            (key != null) && !key.isEmpty() &&
                            (toPath != null) && !toPath.isEmpty())
                        {
                            Intent setDownloadedIntent = new Intent(
                                    "com.example.adekberjilbabungu.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            setDownloadedIntent.putExtra("com.example.adekberjilbabungu.extra.KEY", key);
                            setDownloadedIntent.putExtra("com.example.adekberjilbabungu.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            if ("com.example.adekberjilbabungu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get key from intent
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        // Update download progress notification
                        long bytesLoaded = intent.getLongExtra("com.example.adekberjilbabungu.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.example.adekberjilbabungu.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.adekberjilbabungu.extra.TO_PATH");
                        // Example: a TO_PATH of /files/audio/track.mp3 shows as track.mp3. A path
                        // with only backslashes is cut after the last one, and a path with neither
                        // separator is shown whole. Without TO_PATH the text is empty.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            // Get just the filename
                            int ix = fileName.lastIndexOf('/');
                            if (ix < 0) {
                                ix = fileName.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                fileName = fileName.substring(ix + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)bytesTotal, (int)bytesLoaded, false)
                                .build();
                        // Uses the same id as startForeground in enqueueDownload, so this updates
                        // the foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            if ("com.example.adekberjilbabungu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Remove key from downloads list and adjust etc
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        // The status changes even for a key that was never counted. The count
                        // changes only for the current file or a pending key.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.adekberjilbabungu.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get key from intent
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        // Update cachemap
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded in the FILE extra of the
                        // AudioCache ERROR broadcast. Otherwise broadcastError sends the same
                        // action with FILE empty.
                        String errorMessage = intent.getStringExtra("com.example.adekberjilbabungu.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // Broadcast with the specified text added
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.example.adekberjilbabungu.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            // Broadcast with default error message
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Broadcast receiver for this class
    //
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        /**
         * Reacts only to events that name savingFileName, so the outcome of a save superseded by a
         * save of another name is ignored. Each of the three outcomes clears savingFileName and
         * then starts any load held in pendingLoadFileName. Only SAVED moves lastSavedTime
         * forward, so after CANCELLED or ERROR the changes stay unsaved and the next saveIfChanged
         * tries again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.adekberjilbabungu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
                // Example: a save starts at time 100, a status change comes at 105, and the saver
                // reports at 110. lastSavedTime becomes 100, and since 105 > 100,
                // hasUnsavedChanges stays true.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // The file holds the changes made before its save started
                    lastSavedTime = savingStartTime;

                    // Broadcast event to interested parties
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Update local saving status
                    savingFileName = "";
                    // The load runs only once no save is in flight. loadFile also clears
                    // pendingLoadFileName. The reset below clears it as well when loadFile starts
                    // nothing, for example because the same name is already loading.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        // Perform next load and clear pending filename
                        loadFile(pendingLoadFileName);
                        // Regardless whether load succeeds or fails, pending filename is no
                        // longer pending
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.example.adekberjilbabungu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Broadcast event to interested parties
                    broadcastCancelled(fileName);

                    // Update local saving status
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        // Perform next load and clear pending filename
                        loadFile(pendingLoadFileName);
                        // Regardless whether load succeeds or fails, pending filename is no
                        // longer pending
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.example.adekberjilbabungu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Broadcast error to interested parties
                    broadcastError();

                    // Update local saving state
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        // Perform next load and clear pending filename
                        loadFile(pendingLoadFileName);
                        // Regardless whether load succeeds or fails, pending filename is no
                        // longer pending
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for this class
    //
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles two kinds of load. A plain load makes the file current. A MERGE_AND_DELETE load
         * has its result folded into the current map, and its file is then removed. Plain results
         * count only when they name loadingFileName. Merge-and-delete results never touch
         * loadingFileName: a not-found outcome is recorded in preferences and errors are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.adekberjilbabungu.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache map with the current one and delete its file
                        boolean success = false;

                        // Check if this is the current cache map
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // Reads the map registered under the loaded file's name. If none is
                            // registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap mergeCacheMap = AudioCacheService.getCacheMap(fileName);
                            if (mergeCacheMap != null) {
                                // Take over the loaded map, merging the current entries into it
                                mergeCacheMap.deleteListener = deleteListener;
                                mergeCacheMap.statusListener = mapStatusListener;
                                if ((mergeCacheMap != cacheMap) && (cacheMap != null)) {
                                    // Current entries are merged into the loaded map, which then
                                    // replaces cacheMap. The identity test keeps a map from being
                                    // merged with itself.
                                    mergeCacheMap.merge(cacheMap);
                                }
                                cacheMap = mergeCacheMap;
                                // Registered under the current file's name, not the loaded one, so
                                // a later save of the current file writes the merged content.
                                registerCacheMap(currentFileName, cacheMap);
                                // Delete the file
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Delete it from internal storage
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                            // Result is ignored
                                        }
                                    });
                                    // Deletion runs asynchronously and its result is ignored. The
                                    // file is also marked not found and its registry entry is
                                    // dropped, so isNotFound reports it from now on whether or not
                                    // the delete succeeds.
                                    fileDeleteTask.execute(cacheFileName);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // Remove from static cache map list
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Mark as changed since it was merged with something else, which
                            // needs saving!
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast event to interested parties
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is accepted for the file this service is loading, which
                        // then becomes current. Results for an earlier load are dropped.
                        if (fileName.equals(loadingFileName)) {
                            // Set as current file
                            setCurrentFile(fileName, /* merge= */ true);

                            // setCurrentFile ran while loadingFileName still held this name. So if
                            // no map was registered for it, the loadFile call inside
                            // setCurrentFile saw the same name and started no second loader.
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Mark as changed since it was merged with something else, which
                            // needs saving!
                            lastChangeTime = System.currentTimeMillis();

                            // Everything is OK, broadcast this to interested classes
                            broadcastLoaded(fileName);

                            // Clear loading filename
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Counts only for the file being loaded. The cancellation is re-broadcast, and the
            // file does not become current.
            if ("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // Broadcast cancellation to interested parties
                    broadcastCancelled(fileName);

                    // Update local loading status
                    loadingFileName = "";
                }
            }
            if ("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");

                // In merge-and-delete mode a missing file is only recorded in preferences, with no
                // broadcast. In a plain load of loadingFileName, it sends a generic error and ends
                // the load.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.adekberjilbabungu.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Remember that the file does not exist
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        // Broadcast error to interested parties
                        broadcastError();

                        // Update local loading status
                        loadingFileName = "";
                    }
                }
            }
            if ("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.adekberjilbabungu.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete mode are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        // Broadcast error to interested parties
                        broadcastError();

                        // Update local loading status
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for this class
    //
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        /**
         * Completes downloads handed to AudioCacheUpdater because they belonged to another cache
         * file. Events are matched by KEY alone, with no file name, and none of them changes a
         * status in the current map. Each outcome lowers activeDownloads only if the key is still
         * in pendingDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.example.adekberjilbabungu.extra.PATH");

                    // Check if we're supposed to broadcast an intent
                    if (intent.getBooleanExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Finish tracking a pending foreground download, if any
                    boolean decreaseActiveDownloads = isPendingDownload(key);
                    // The pending check was taken before the removal, for the same reason as in
                    // the downloader's DOWNLOADED handling.
                    if (decreaseActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                    }
                    // Broadcast the event
                    broadcastDownloaded(key, toPath);
                    if (decreaseActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Finish tracking the pending foreground download
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Remove key from downloads list and adjust etc
                String key = intent.getStringExtra("com.example.adekberjilbabungu.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Finish tracking the pending foreground download
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Carries every broadcast this service sends, and all four receivers are registered on it; it
     * is set first in onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets things up in a fixed order. The broadcast manager comes first, because every
     * registration below uses it. The notification channel comes before any notification is
     * posted. Then come the map and its listener, then the four receivers, each created only if it
     * is absent.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This id must match the channel id getNotificationBuilder uses. Low importance,
            // secret lock-screen visibility, and no badge, lights or vibration keep the download
            // progress unobtrusive.
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already created a map; this replaces it only if it was cleared
        // or is NULL_MAP. The status listener has to be attached here: mapStatusListener is
        // declared after cacheMap, so it is still null while cacheMap's initializer runs.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.NULL_MAP)) {
            // Create map object
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            // Create receiver object
            IntentFilter filter = new IntentFilter("com.example.adekberjilbabungu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.adekberjilbabungu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.adekberjilbabungu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.adekberjilbabungu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.adekberjilbabungu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Create receiver object
            IntentFilter filter = new IntentFilter("com.example.adekberjilbabungu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registration and the reset of savingFileName go together, so a new instance starts
            // with no save in flight, and startSave accepts any name.
            if (saverReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(saverReceiver, filter);

                // No cache file is being saved right now
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Create receiver object
            IntentFilter filter = new IntentFilter("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // A new instance likewise starts with no load in flight, so the first loadFile for any
            // name goes ahead.
            if (loaderReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // No cache file is being loaded right now
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Create receiver object
            IntentFilter filter = new IntentFilter("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.adekberjilbabungu.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register it
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker event arrives during teardown. A final save
     * of unsaved changes follows while cacheMap and currentFileName are still set.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Unregister it
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Clearing savingFileName here lets the final saveIfChanged below start a save even if a
        // save of the current file was still in flight. That save's result then reaches no
        // receiver of this instance.
        if (saverReceiver != null) {
            // Unregister it
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // No cache file is being saved right now
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            // Unregister it
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // No cache file is being loaded right now
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            // Unregister it
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache before exiting
        saveIfChanged();

        // The map may stay in the static registry by name, so its listeners are detached to stop
        // it from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * FILENAME is missing or empty, and START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not recreate the service just to redeliver a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.adekberjilbabungu.AudioCache.action.START")) {
            // Does nothing at this time...
        } else if (action.equals("com.example.adekberjilbabungu.AudioCache.action.SAVE_CACHE")) {
            // Save the specified cache map
            String file = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
            // Fall back to the current file
            if (((file == null) || (file.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
            {
                // With no FILENAME and no current file, file stays null or empty, and startSave
                // does nothing.
                file = currentFileName;
            }
            // ONLY_IF_CHANGED compares the current map's change and save times even when file
            // names another file. Either way, the current map is what gets saved.
            if (intent.getBooleanExtra("com.example.adekberjilbabungu.extra.ONLY_IF_CHANGED", false)) {
                // Compare last save time to last change time
                if (hasUnsavedChanges()) {
                    // Save map
                    saveCacheFile(file);
                }
            } else {
                // Save map unconditionally
                saveCacheFile(file);
            }
        } else if (action.equals("com.example.adekberjilbabungu.AudioCache.action.LOAD_CACHE")) {
            // Load the specified cache file
            String file = intent.getStringExtra("com.example.adekberjilbabungu.extra.FILENAME");
            // Fall back to the current file
            if (((file == null) || (file.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
            {
                file = currentFileName;
            }
            // A null or empty file makes loadFile do nothing.
            loadFile(file);
        } else if (action.equals("com.example.adekberjilbabungu.AudioCache.action.SET_ITEM")) {
            // Nothing to do

        } else if (action.equals("com.example.adekberjilbabungu.AudioCache.action.DOWNLOAD")) {
            // Download the specified filename and broadcast its status
            String s = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
            boolean ow = intent.getBooleanExtra("com.example.adekberjilbabungu.extra.OVERWRITE", false);
            boolean ap = intent.getBooleanExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT");
            // A missing or empty FROM_URI makes enqueueDownload return false. AUTOPLAY_INTENT may
            // be absent.
            enqueueDownload(s, ow, ap, pi);
        } else if (action.equals("com.example.adekberjilbabungu.AudioCache.action.DELETE")) {
            // Delete the cached file of the specified item if it exists
            String s = intent.getStringExtra("com.example.adekberjilbabungu.extra.FROM_URI");
            // Nothing happens if the key is not cached, no map is open, or the device is offline.
            deleteCachedFile(s);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // Registers a cache map by filename, or removes it if the map is null
    //
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. The registry is created lazily on first use.
        // ConcurrentHashMap accepts no null values, so a null map turns into a removal.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    // Keep track of cache files that were not found
    //
    static boolean isNotFound(Context context, String fileName) {
        // Reads the flag that markNotFound writes in the AudioCacheService preferences, under
        // notfound_ plus the file name; for a.cache the key is notfound_a.cache. An empty name
        // returns false without reading preferences, and an unmarked file also reads false.
        boolean result = false;

        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return result;
    }

    /**
     * Written with apply, so reads in this process see the flag at once while the disk write
     * happens in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for a name
     * with no map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Uses strictly greater, so equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Saves the current map under currentFileName. startSave skips it when no file is current,
     * cacheMap is null, or a save of that name is already in flight; in those cases the changes
     * stay pending.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long changeTime = System.currentTimeMillis();
            startSave(currentFileName, cacheMap);
        }
    }
    
    // Broadcast methods
    //
    final void broadcastLoaded(String fileName) {
        // Broadcast event to interested parties
        Intent broadcastIntent = new Intent();
        // Sent after a plain load becomes current or after a merge-and-delete load is merged, with
        // the loaded file's name.
        broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String toPath) {
        // Broadcast event to interested parties
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by deleteListener and by deleteCachedFile's callback after a successful delete.
     */
    final void broadcastDeleted(String key, String toPath) {
        // Broadcast event to interested parties
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE is an empty string here. This form is used for failed saves and loads, and for download
     * errors that carry no message.
     */
    final void broadcastError() {
        // Broadcast error to interested parties
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.example.adekberjilbabungu.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Same action as broadcastError, but with ERROR_MESSAGE set and FILE holding the name passed
     * in; the delete paths pass the item key.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        // Broadcast error to interested parties, with message
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.example.adekberjilbabungu.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("com.example.adekberjilbabungu.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Used for cancelled saves and loads, with the file name in FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        // Broadcast cancellation to interested parties
        Intent cancelBroadcast = new Intent();
        cancelBroadcast.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.CANCELLED");
        cancelBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelBroadcast.putExtra("com.example.adekberjilbabungu.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelBroadcast);
    }

    /**
     * Empty when no file is current, which is also the state closeCache leaves behind.
     */
    String currentFileName = "";
    /**
     * A file whose load waits for the current save to end; empty means none. loadFile and the
     * LOADED handler clear it once that file's load starts or completes.
     */
    private String pendingLoadFileName = "";
    /**
     * Keys whose downloads this service tracks. Null stands for the empty set, and each removal
     * sets it back to null once it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Passed to every map this service creates or adopts, so deletes inside the map report back.
     * On success it broadcasts DELETED; on failure it broadcasts an error whose message includes
     * the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(key, toPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Must stay declared after deleteListener: Java runs field initializers in text order, so the
     * listener is already set when it is passed here. setCurrentFile and merges replace this map,
     * and closeCache and onDestroy set it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. Each status change marks the map changed, broadcasts
     * STATUS_CHANGE with the status name and the key in FILE, and then calls statusListener if one
     * is set.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Forward to the local listener, if any
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns false for a null key or a null set.
     */
    final boolean isPendingDownload(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * Creates the set on first use; adding a key twice keeps a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is already in flight. The
     * intent carries only the file name, and the map is registered under that name first.
     * savingStartTime is stamped before the saver starts, and it limits how far a later SAVED
     * moves lastSavedTime. A save of a different name replaces savingFileName, so the earlier
     * save's outcome is then ignored.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // Do nothing if nothing to save
        if ((fileName != null) && (fileName.length() > 0) &&
                (cacheMap != null) && !fileName.equals(savingFileName)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            saveIntent.putExtra("com.example.adekberjilbabungu.extra.FILENAME", fileName);

            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();

            // Start saving process in a new thread and return
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Runs the loader as a plain service start, not in the foreground. A request for the name
     * already loading is dropped, and a request for another name replaces loadingFileName.
     */
    final void loadFile(String fileName) {
        // Do nothing if nothing to load
        if ((fileName != null) && (fileName.length() > 0)) {
            // Only allow one loader at a time per file
            if (!fileName.equals(loadingFileName)) {
                // Create loader intent
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.adekberjilbabungu.extra.FILENAME", fileName);

                loadingFileName = fileName;
                startService(loaderIntent);

                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Switches to the map registered under fileName. If none is registered, a new empty map
     * becomes current and a load of the file starts. If one is registered, it gets this service's
     * listeners, and with mergeExisting it also gets the previous current map's entries merged in.
     * currentFileName changes in both cases.
     */
    final void setCurrentFile(String fileName, boolean mergeExisting) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, this.cacheMap);
            // Immediately load corresponding cache file
            loadFile(fileName);
        } else {
            // Make sure delete listener is registered
            cacheMap.deleteListener = deleteListener;
            // Update status listener
            cacheMap.statusListener = mapStatusListener;
            // Only merge cache map on return
            if (mergeExisting && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    final void saveCacheFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Stops using the file as the current one. Its map stays registered under its name, so a save
     * that is under way still finds it; its listeners are detached, as in onDestroy.
     */
    final void closeCache(String fileName) {
        // Any name other than the current file is ignored. Afterwards the accessors below return
        // defaults, and enqueueDownload returns false.
        if ((fileName != null) && fileName.equals(currentFileName)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            cacheMap = null;
            currentFileName = "";
        }
    }

    /**
     * The path of a cached file, given its name inside the cache directory.
     */
    final String getCachedFilePath(String fileName) {
        // With no current map it falls back to NULL_MAP's directory. Example: directory /d/audio
        // and name x.mp3 give /d/audio/x.mp3.
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.NULL_MAP).getCacheDirectory(), fileName).getPath();
    }

    /**
     * Shortcut for a download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, in which case no second request is sent, when
     * a cached copy is used, or when a download starts. Returns false, with no status change, when
     * no map is open, the key is null or empty, or there is no network.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            // When not overwriting and a cached file exists on disk, the item is marked READY,
            // ALREADY_IN_CACHE is broadcast and the autoplay intent sent. It returns true without
            // starting the downloader or adding the key to the pending set.
            if (!overwrite && cacheMap.isCached(key)) {
                // Since we're not overwriting, check if file exists, and use it instead of
                // downloading
                String toPath = cacheMap.getFilePath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    // Broadcast download-already-exists message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.adekberjilbabungu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.example.adekberjilbabungu.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (autoplay && (autoplayIntent != null)) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                    return true;
                }
            }

            // Check connection before downloading
            if (ConnectivityUtil.isConnected()) {
                // Set state for this file
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // Send intent to download service
                // Create download directory if it doesn't exist
                File cacheDirectory = new File(cacheMap.getCacheDirectory());
                cacheDirectory.mkdirs();

                // Assign the destination path
                String toPath = cacheMap.createFilePath(key);
                // The path from createFilePath is stored in the map first, and the intent below
                // reads it back through getFilePath.
                cacheMap.setFilePath(key, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file. FileDownloaderReceiver compares
                // this extra on incoming events with currentFileName and hands other files'
                // results to AudioCacheUpdater.
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Add a timestamp to the request
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.adekberjilbabungu.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Do not overwrite existing files
                downloadIntent.putExtra("com.example.adekberjilbabungu.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> badContentTypes = new ArrayList<String>();
                badContentTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.adekberjilbabungu.extra.UNACCEPTABLE_MIME_TYPES", badContentTypes);
                // Counted and shown only for a download that starts: a file already in the cache
                // or a missing network ends no download that would take the notification down.
                // Update the download notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Increase active download count
                activeDownloads++;

                // Start in foreground - show notification
                startForeground(R.id.audio_download_notification, notification);

                startService(downloadIntent);

                // Marking the key pending lets its finishing event lower activeDownloads even if
                // the current file changes in the meantime. It also makes a repeat enqueueDownload
                // for the key return true at once.
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Needs an open map, a non-empty cached key and a network connection; otherwise it returns
     * false and changes nothing. For an existing file it returns true before the delete is done,
     * and the outcome arrives through the FileDeleteTask callback. A file already missing is
     * marked not downloaded and READY at once, with no broadcast. An empty stored path returns
     * true with no change.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0) &&
                ConnectivityUtil.isConnected() && cacheMap.isCached(fileName)) {

            // Get path of the cached file
            final String filePath = cacheMap.getFilePath(fileName);
            if ((filePath != null) && (filePath.length() > 0)) {
                // Does file exist?
                File file = new File(filePath);
                if (file.exists()) {
                    // Delete it from internal storage
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            // Success leaves the item in the same state as the missing-file branch
                            // below, READY with the downloaded flag cleared, and then DELETED is
                            // broadcast.
                            if (success) {
                                cacheMap.setDownloaded(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, filePath);
                            } else {
                                // Broadcast error to interested parties
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleteTask.execute(filePath);
                    return true;
                } else {
                    cacheMap.setDownloaded(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the accessors below do nothing, or return a neutral default, while cacheMap is null
     * after closeCache or onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setPlaybackPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, position);
        }
    }

    /**
     * Pinning is stored as the map's downloaded flag, the same flag that downloads and deletes
     * set.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * With no map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when no map is open.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * Builds one shared builder on the audio_cache channel created in onCreate. It is ongoing,
     * shows no timestamp and alerts only once, so repeated PROGRESS updates replace the
     * notification quietly. Callers set text and progress on this same object, so values from one
     * update stay until overwritten; enqueueDownload resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
}
