package com.mivorio.dev698257.app729053;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public final class AudioItem implements Parcelable {
    /** Where a track's sound comes from: the kinds of track the track arrays name. */
    public enum TrackType {
        ASSET, DOWNLOAD, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type a track array names ("asset", "download" or "live"). */
        static TrackType of(String name) {
            // Blanks and case are ignored, so " Live " gives LIVE. Any other name throws
            // IllegalArgumentException. Locale.ROOT keeps the upper-casing the same in every
            // device locale.
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public final String title;
    public final String description;
    /** An asset path below the playlist's folder, a file path or a URL. */
    public final String url;
    public final TrackType metadataSource;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String url, TrackType metadataSource) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.metadataSource = metadataSource;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return metadataSource == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Whether a description of the track gives its address: web tracks only. */
    public boolean showsUrl() {
        return !isAsset() && isDownloadable();
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
    }

    /** The same track: the same address and kind. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Title, description and tags are not compared. Two null urls match, but a null item never
        // matches.
        return a != null && b != null && a.metadataSource == b.metadataSource
                && (a.url == null ? b.url == null : a.url.equals(b.url));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(metadataSource.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
