package com.mivorio.dev476632.app507460;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a remote file (a podcast episode), a local file, an asset of the app
 * or a live stream. The uri is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from. */
    public enum Type {
        REMOTE_FILE, LOCAL_FILE, ASSET, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    /** The show (feed) the track belongs to. */
    public String album;
    public String artist;
    /** The publication date as the feed gives it (RFC 822), read with DateParser. */
    public String year;
    public String uri;
    public String description;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type = Type.REMOTE_FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.REMOTE_FILE);
    }

    /** Null-safe isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Fetched over the network: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The same track: same source and uri. The empty item is the same as no track. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("album", album);
        json.put("artist", artist);
        json.put("year", year);
        json.put("uri", uri);
        json.put("description", description);
        json.put("duration", duration);
        json.put("type", type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), Type.valueOf(json.optString("type", Type.REMOTE_FILE.name())));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        item.duration = json.optInt("duration", 0);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
