package com.syvivel.adekberjilbabungu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks on a MediaPlayer: an asset from the playlist's asset folder, a URL file
 * from the audio cache's copy when there is one and otherwise streamed, a live stream streamed.
 * Started with its play, pause, stop, previous and next actions; bound clients read its state, and
 * its local broadcasts tell them when the state, track, title or position change.
 */
public class AudioService extends Service {

    public enum State { Preparing, Paused, Playing, Stopped }

    static final String ACTION_PLAY = "com.syvivel.adekberjilbabungu.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.syvivel.adekberjilbabungu.audio.action.PAUSE";
    static final String ACTION_STOP = "com.syvivel.adekberjilbabungu.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.syvivel.adekberjilbabungu.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.syvivel.adekberjilbabungu.audio.action.NEXT";
    private static final String EXTRA = "com.syvivel.adekberjilbabungu.extra.";
    private static final String BROADCAST = "com.syvivel.adekberjilbabungu.broadcast.";
    /**
     * The app's shared audio cache file, whose map tells which URL files have a cached copy.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, for the playlist manager's static notifications; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Player errors since a client last reset the count.
     */
    int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * The track loaded in the player; it stays after a stop so that play starts it again.
     */
    private AudioItem currentItem;
    /**
     * Whether a track being prepared starts playing once it is ready.
     */
    private boolean playWhenReady;
    /**
     * The loaded track comes from the network.
     */
    private boolean streaming;
    private int playerType;
    /**
     * A play request waiting for its playlist to be loaded: the playlist's id and the track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist manager on its worker thread with a playlist it loaded.
     */
    static void notifyPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it expanded.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Hands the playlist to the running service on the main thread.
     */
    private static void deliver(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * A play request that carries the playlist manager's load intent (the audio cache's autoplay)
     * names its playlist by id: unless this service already holds that playlist, it is loaded
     * first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if ((loadIntent != null) && ((this.playlist == null) || !ObjectUtils.equal(playlistId, this.playlist.id))) {
                requestPlaylist(playlistId, index, loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null) {
                this.playlist.previous();
                this.playWhenReady = true;
                startTrack(this.playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((this.playlist != null) && this.playlist.next(Playlist.NavigationMode.MANUAL)) {
                this.playWhenReady = true;
                startTrack(this.playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track: the track already in the player goes on (resumed when paused),
     * any other starts from its beginning. An index that names no track, as a fresh screen's -1,
     * starts the track that next moves to from no track: the first in play order.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(-1);
            if (!this.playlist.next(Playlist.NavigationMode.MANUAL)) {
                return;
            }
            index = this.playlist.getCurrentIndex();
        }
        this.playlist.setCurrentIndex(index);
        AudioItem item = this.playlist.getItem(index);
        this.playWhenReady = true;
        if (AudioItem.isSame(item, this.currentItem) && (this.player != null)) {
            if (this.state == State.Paused) {
                this.player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Sends the playlist manager's load intent; the track plays when the manager hands over the
     * playlist with that id (onPlaylistArrived).
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            this.pendingPlaylistId = null;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * A playlist from the playlist manager. It is taken only by a play request waiting for it;
     * otherwise the screen that asked for it hands it over itself.
     */
    private void onPlaylistArrived(Playlist playlist) {
        if ((this.pendingPlaylistId != null) && this.pendingPlaylistId.equals(playlist.id) && playlist.isValidIndex(this.pendingTrackIndex)) {
            int index = this.pendingTrackIndex;
            this.pendingPlaylistId = null;
            this.pendingTrackIndex = -1;
            this.playlist = playlist;
            play(index);
        }
    }

    /**
     * Loads the item into a new player and prepares it; it starts when prepared if playWhenReady.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        this.currentItem = item;
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        sendBroadcast("TRACK_CHANGED");
        this.broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (AudioService.this.playWhenReady) {
                    mp.start();
                    setState(State.Playing);
                } else {
                    setState(State.Paused);
                }
            }
        });
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnded();
            }
        });
        this.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                AudioService.this.broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
            }
        });
        this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("MediaPlayer error " + what + " (" + extra + ")");
                return true;
            }
        });
        try {
            setDataSource(item);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    /**
     * An asset from the playlist's folder; a URL file from its cached copy when the cache holds
     * one, otherwise streamed; a live stream streamed.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            this.streaming = false;
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        String cachedPath = (cacheMap != null) && !item.type.isLiveStream() && cacheMap.isCached(item.uri) ? cacheMap.getFilePath(item.uri) : null;
        this.streaming = (cachedPath == null) || !new File(cachedPath).exists();
        this.player.setDataSource(this.streaming ? item.uri : cachedPath);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; past the last
     * track without repeat, play stops.
     */
    private void onTrackEnded() {
        if ((this.playlist != null) && this.playlist.next(Playlist.NavigationMode.AUTOMATIC)) {
            startTrack(this.playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * The track cannot play: play stops and the error is broadcast.
     */
    private void fail(String reason) {
        this.errorCount++;
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        Log.w("AudioService", message + ": " + reason);
        this.broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        this.playWhenReady = false;
        if (this.state == State.Playing) {
            this.player.pause();
            setState(State.Paused);
        }
    }

    /**
     * With nothing to play the service no longer needs to run once no client is bound.
     */
    private void stop() {
        this.playWhenReady = false;
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Keeps the playlist's state in step and tells clients.
     */
    private void setState(State state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        this.broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
    }

    private void sendBroadcast(String name) {
        this.broadcastManager.sendBroadcast(new Intent(BROADCAST + name));
    }

    Playlist getPlaylist() {
        return this.playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The playlist's repeat mode; without a playlist there is nothing to repeat.
     */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return this.currentItem;
    }

    State getState() {
        return this.state;
    }

    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    boolean isStopped() {
        return this.state == State.Stopped;
    }

    boolean isPaused() {
        return this.state == State.Paused;
    }

    /**
     * A track is loaded and ready: playing or paused.
     */
    boolean isPrepared() {
        return (this.player != null) && ((this.state == State.Playing) || (this.state == State.Paused));
    }

    boolean isPlaying() {
        return this.state == State.Playing;
    }

    /**
     * The current track comes from the network, not from an asset or a cached file.
     */
    boolean isStreaming() {
        return (this.currentItem != null) && this.streaming;
    }

    /**
     * In milliseconds; -1 when unknown, as for a live stream or before the track is prepared.
     */
    int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    int getPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The current track's title, or its URI when it has none; "" without a track.
     */
    String getNowPlayingText() {
        AudioItem item = this.currentItem;
        if (item == null) {
            return "";
        }
        return (item.title != null) && (item.title.length() > 0) ? item.title : (item.uri != null ? item.uri : "");
    }

    void seekTo(int position) {
        if (isPrepared()) {
            this.player.seekTo(position);
        }
    }
}
