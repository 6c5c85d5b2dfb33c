package com.cyrevik.bukhatir;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist. Its uri is a file in the playlist's asset folder, or a remote address.
 */
public class AudioItem implements Parcelable {
    /**
     * What an entry's uri points at: an asset, a remote file, a live stream, or a playlist file
     * that stands for the tracks it lists.
     */
    enum Type {
        ASSET,
        FILE,
        STREAM,
        PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named in a track types array ("asset", "file", "stream" or "playlist").
         */
        static Type from(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, Type.FILE);

    String title;
    String description;
    String uri;
    String comment;
    String interpreter;
    String composer;
    Type type;

    AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static AudioItem none() {
        return NONE;
    }

    static boolean isRemote(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded to the cache.
     */
    boolean isDownloadable() {
        return type == Type.FILE && isRemote(uri);
    }

    /**
     * A remote address means something to others; an asset's name does not.
     */
    boolean hasShareableUri() {
        return isRemote(uri);
    }

    /**
     * Tells whether a and b are the same track: their addresses match, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The address without surrounding blanks and trailing slash; "" for null.
     */
    static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) &&
                ObjectUtils.equal(description, other.description) &&
                ObjectUtils.equal(uri, other.uri) &&
                ObjectUtils.equal(comment, other.comment) &&
                ObjectUtils.equal(interpreter, other.interpreter) &&
                ObjectUtils.equal(composer, other.composer) &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(comment);
        out.writeString(interpreter);
        out.writeString(composer);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.comment = in.readString();
            item.interpreter = in.readString();
            item.composer = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
