package com.mivorio.dev886230.app1016270;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. {@code uri} is a file name under the playlist's asset folder for an
 * asset track, otherwise an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** Track types as written, in any case, in the {@code _track_types} arrays. */
    public enum TrackType {
        /** A file in {@code assets/<folder>/}. */
        ASSET,
        /** An http(s) audio file, which can be cached. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** An RSS podcast feed (asset path or http(s) URL), expanded into REMOTE items. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    private AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" sentinel: it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.title = source.readString();
            item.uri = source.readString();
            item.description = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            String type = source.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
