package com.syvivel.adekberjilbabungu;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat and shuffle
 * modes. Built from the track resource arrays by Playlist.Builder, or read back from the JSON file
 * that Playlist.Storage wrote.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's previous or next; AUTOMATIC is the move at the end of a track.
     */
    public enum NavigationMode { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC }

    String key;
    String id;
    String title;
    String activityClassName;
    /**
     * The asset folder of the playlist's files: the part of the id before its first '/'.
     */
    String folder;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in shuffled play order.
     */
    List<Integer> order = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    NavigationMode navigationMode = NavigationMode.MANUAL;
    LoadMode playlistType;
    AudioService.State state = AudioService.State.Stopped;
    Builder.Source source;
    String trackType;
    String basePath;
    int options;
    private int currentIndex = -1;

    private Playlist(String id, String title) {
        this.id = id;
        this.key = id;
        this.title = title;
        this.folder = (id != null) && (id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
    }

    /**
     * Builds the playlist that storage has loaded.
     */
    Playlist(Storage storage, Context context, byte flags) {
        this(storage.data.optString("id", null), storage.data.optString("title", null));
        JSONObject data = storage.data;
        String sourceName = data.optString("source", null);
        this.source = sourceName != null ? Builder.Source.valueOf(sourceName) : null;
        this.trackType = data.optString("trackType", null);
        this.basePath = data.optString("basePath", null);
        this.options = data.optInt("options");
        JSONArray tracks = data.optJSONArray("items");
        for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.valueOf(track.optString("type", "ASSET")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            this.items.add(item);
        }
        JSONArray savedOrder = data.optJSONArray("order");
        for (int i = 0; (savedOrder != null) && (i < savedOrder.length()); i++) {
            this.order.add(savedOrder.optInt(i));
        }
        if (this.order.size() != this.items.size()) {
            resetOrder();
        }
        setCurrentIndex(data.optInt("currentIndex", -1));
    }

    /**
     * Always true: this app's playlists come from resources and are expanded and saved by the
     * playlist manager.
     */
    static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Playlists are compared field by field with ObjectUtils.equal, which needs no preparation.
     */
    static void prepareCompare() {
    }

    private void resetOrder() {
        this.order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            this.order.add(i);
        }
    }

    /**
     * A new random order, with the current track first so that play goes on from it.
     */
    void shuffle() {
        resetOrder();
        Collections.shuffle(this.order);
        if (isValidIndex(this.currentIndex)) {
            this.order.remove(Integer.valueOf(this.currentIndex));
            this.order.add(0, this.currentIndex);
        }
    }

    private List<Integer> sequence() {
        if ((this.shuffleMode == ShuffleMode.SHUFFLE) && (this.order != null) && (this.order.size() == size())) {
            return this.order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC), ONE_TRACK stays on
     * the track; after the last track the list starts over for a user's next or with ALL_TRACKS,
     * and otherwise it ends: false, with the current track unchanged.
     */
    boolean next(NavigationMode mode) {
        if (size() == 0) {
            return false;
        }
        if ((mode == NavigationMode.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(this.currentIndex)) {
            return true;
        }
        List<Integer> sequence = sequence();
        int position = sequence.indexOf(this.currentIndex);
        if (position + 1 < sequence.size()) {
            this.currentIndex = sequence.get(position + 1);
            return true;
        }
        if ((mode == NavigationMode.MANUAL) || (this.repeatMode == RepeatMode.ALL_TRACKS)) {
            this.currentIndex = sequence.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order. The first track stays current, unless all tracks
     * repeat, when the last one follows it.
     */
    void previous() {
        if (size() == 0) {
            return;
        }
        List<Integer> sequence = sequence();
        int position = sequence.indexOf(this.currentIndex);
        if (position > 0) {
            this.currentIndex = sequence.get(position - 1);
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = sequence.get(sequence.size() - 1);
        } else {
            this.currentIndex = sequence.get(0);
        }
    }

    /**
     * The same playlist, though perhaps another copy of it: the ids match.
     */
    boolean isSame(Playlist other) {
        return (other != null) && ObjectUtils.equal(this.id, other.id);
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An invalid index leaves no current track (-1).
     */
    void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == this.currentIndex);
    }

    /**
     * Null when the index is out of range.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int size() {
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * Makes a playlist from track resource arrays.
     */
    static class Builder {

        enum Source { RESOURCES }

        enum State { PENDING, RUNNING, DONE }

        String name;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        Source source;
        volatile State state = State.PENDING;
        String trackType;
        String basePath;
        int options;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * For a screen's playlist: the screen's title is the playlist's.
         */
        Builder(Context context) {
            this.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        Builder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track a file; the other arrays may be shorter.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                this.tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null, AudioItem.Type.fromString(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            this.state = State.RUNNING;
            if (this.cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(this.name, this.title);
            playlist.items = new ArrayList<>(this.tracks);
            playlist.activityClassName = this.ownerClassName;
            playlist.playlistType = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.source = this.source;
            playlist.trackType = this.trackType;
            playlist.basePath = this.basePath;
            playlist.options = this.options;
            playlist.resetOrder();
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            this.state = State.DONE;
            return this.cancelled ? null : playlist;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was saved.
     */
    static class Storage {

        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile State state;
        long timestamp;
        private JSONObject data;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file was never saved, and IOException when it
         * cannot be read or is not a saved playlist.
         */
        void load(Context context, String filename) throws IOException {
            this.state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                this.timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                this.data = json;
                this.state = State.DONE;
            } catch (JSONException e) {
                this.state = State.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                this.timestamp = System.currentTimeMillis();
                json.put("timestamp", this.timestamp);
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                json.put("source", this.playlist.source != null ? this.playlist.source.name() : null);
                json.put("trackType", this.playlist.trackType);
                json.put("basePath", this.playlist.basePath);
                json.put("options", this.playlist.options);
                json.put("currentIndex", this.playlist.currentIndex);
                json.put("order", new JSONArray(this.playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
