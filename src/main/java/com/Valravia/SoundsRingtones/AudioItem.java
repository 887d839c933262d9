/*
 * Represents one playlist track as an immutable value whose constructor replaces each null string
 * with "" and a null type with ASSET, so getters and comparisons never meet null. isSameAs and
 * equals compare all seven fields, while hashCode uses only uri and title. Tracks travel as
 * Parcelables: writeToParcel writes the fields in a fixed order that createFromParcel reads back
 * in the same order, with the type sent as its enum name. hasLink decides whether the uri is a web
 * link, and isAsset and isDownloadable combine it with the track type.
 */
package com.Valravia.SoundsRingtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (its uri is a file name in the playlist folder) or a
 * link, with its title, description, track type and contact details.
 */
public class AudioItem implements Parcelable {
    /**
     * How a track is played. The names, in lower case, are the values of the track-type arrays.
     */
    public enum TrackType {
        ASSET, STREAM, LIVE_STREAM, DOWNLOAD;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Trims and upper-cases with Locale.US, so "live_stream " matches LIVE_STREAM; null or an
         * unmatched name gives ASSET.
         */
        static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equals(name.trim().toUpperCase(Locale.US)))
                        return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Returned by empty(), so every caller gets this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String phone1;
    private final String phone2;
    private final String website;

    public AudioItem(String uri, String title, String description, TrackType trackType,
            String phone1, String phone2, String website) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.ASSET;
        this.phone1 = phone1 != null ? phone1 : "";
        this.phone2 = phone2 != null ? phone2 : "";
        this.website = website != null ? website : "";
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null on only one side is unequal, because isSameAs returns false
        // for a null argument.
        return a == null ? b == null : a.isSameAs(b);
    }

    public String getUri() { return uri; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPhone1() { return phone1; }
    public String getPhone2() { return phone2; }
    public String getWebsite() { return website; }
    public TrackType getTrackType() { return trackType; }

    /** Same track: every field is equal. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && trackType == other.trackType
                && phone1.equals(other.phone1) && phone2.equals(other.phone2)
                && website.equals(other.website);
    }

    public boolean isAsset() {
        // An ASSET-typed item whose uri is an http or https link is treated as a link, not an
        // asset.
        return trackType == TrackType.ASSET && !hasLink();
    }

    public boolean hasLink() {
        String u = uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        // A link typed LIVE_STREAM is never downloadable; the other three types with a link are.
        return hasLink() && !trackType.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && isSameAs((AudioItem) o);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that isSameAs also compares, so equal items always hash alike.
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(phone1);
        out.writeString(phone2);
        out.writeString(website);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel wrote; changing one order without the other
            // shifts every field after it.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.fromName(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
