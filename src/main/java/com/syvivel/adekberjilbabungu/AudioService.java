package com.syvivel.adekberjilbabungu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays a playlist's tracks. To be completed (issue 4).
 */
public class AudioService extends Service {

    public enum State { Preparing, Paused, Playing, Stopped }

    int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;

    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    AudioItem getCurrentItem() { return null; }
    State getState() { return state; }
    void setPlayWhenReady(boolean playWhenReady) { }
    String getPlayAction() { return "com.syvivel.adekberjilbabungu.audio.action.PLAY"; }
    String getPauseAction() { return "com.syvivel.adekberjilbabungu.audio.action.PAUSE"; }
    String getStopAction() { return "com.syvivel.adekberjilbabungu.audio.action.STOP"; }
    String getPreviousAction() { return "com.syvivel.adekberjilbabungu.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.syvivel.adekberjilbabungu.audio.action.NEXT"; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isPaused() { return state == State.Paused; }
    boolean isPrepared() { return false; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isStreaming() { return false; }
    int getDuration() { return -1; }
    int getPosition() { return -1; }
    String getNowPlayingText() { return ""; }
    void seekTo(int position) { }
}
