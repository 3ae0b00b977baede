/*
 * Represents a playlist track as a Parcelable value: four constructor fields plus optional tag
 * fields, written to a Parcel in a fixed order that createFromParcel reads back in exactly the
 * same order. The type travels by its enum name, so renaming a TrackType constant makes valueOf
 * fail on such a name. Two items count as the same track by uri and title only, whatever their
 * type or tags. The shared empty item is built with empty strings for both.
 */
package net.mivorio.dev341420.app419979;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kinds of entry of a screen's track-types array ("asset", "url", "stream", "m3u"). */
    public enum TrackType {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A remote file, which may be downloaded. */
        URL,
        /** A live stream: never downloaded; its info comes from the server's status page. */
        STREAM,
        /** A remote M3U list, which the expander turns into one track per entry. */
        M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Typed URL, so isCacheable and isRemote answer true for it; comparisons with it go through
     * isSameAs, which looks only at uri and title.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first four reads follow the constructor's argument order, matching
            // writeToParcel; TrackType.valueOf throws IllegalArgumentException for a name that is
            // not a constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** A file name relative to the playlist's folder, or a URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for no track: no track of a playlist is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: the same uri and title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two nulls as equal, so two items with the same uri and both
        // titles null are the same track.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which may be downloaded; never a live stream. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** Not bundled with the app: the uri is a link worth sharing. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel field for field, or
        // the fields come back shifted.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Needs a non-null type: name() is called on it directly.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }
}
