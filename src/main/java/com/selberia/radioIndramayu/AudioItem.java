/*
 * Holds one playlist track's URI, tags and type, and classifies the URI by its scheme: isAsset for
 * no scheme, isRemote for http or https. Items move between components as Parcels and are stored
 * as JSON; both forms carry all seven fields, and fromJson falls back to AUDIO_FILE when trackType
 * is absent. same() matches tracks by normalized URI alone, while equals compares every field, so
 * two loads of one track with different tags are the same track but not equal items.
 */
package com.selberia.radioIndramayu;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One track of a playlist: an asset path (no scheme), a remote URL or a live stream URL.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType = TrackType.AUDIO_FILE;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO_FILE);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An asset path has no scheme; it is opened relative to the playlist's asset folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Lower case and without a trailing slash, so "HTTP://Host/a/" and "http://host/a" match.
     */
    public static String normalizeUri(String uri) {
        String normal = uri.trim().toLowerCase();
        return normal.endsWith("/") ? normal.substring(0, normal.length() - 1) : normal;
    }

    /**
     * True when both are null, or both name the same normalized uri.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // When either item or either uri is null, this falls back to identity: two nulls match,
        // but two distinct items whose uris are both null do not.
        if (a == null || b == null || a.uri == null || b.uri == null)
            return a == b;
        return normalizeUri(a.uri).equals(normalizeUri(b.uri));
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields are simply absent and
        // fromJson restores them as null through optString's null fallback.
        return new JSONObject().put("uri", uri).put("title", title).put("artist", artist).put("album", album)
                .put("year", year).put("description", description).put("trackType", trackType.name());
    }

    static AudioItem fromJson(JSONObject json) {
        // TrackType.valueOf throws IllegalArgumentException for a trackType name the enum lacks.
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.optString("trackType", TrackType.AUDIO_FILE.name())));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal items always get equal hashes.
        return Objects.hash(uri, title, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in exactly this order; a change to one side must be mirrored on
        // the other.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first two reads are uri and title; description comes fifth, after year,
            // following writeToParcel's order, so it is passed as null here and set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.AUDIO_FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
