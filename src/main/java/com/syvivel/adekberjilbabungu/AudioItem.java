package com.syvivel.adekberjilbabungu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the playlist's track-type strings: "asset" for a
 * file in the playlist's asset folder, "url" for a file on a server, "stream" for a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type fromString(String type) {
            if ("stream".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            }
            return "url".equalsIgnoreCase(type) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isUrl() {
        return this.type != Type.ASSET;
    }

    /**
     * Only files on a server can be downloaded into the cache.
     */
    boolean isCacheable() {
        return this.type == Type.URL;
    }

    boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /**
     * Never null: a null URI gives "". Surrounding blanks and a trailing slash are dropped.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their normalised URIs match, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
