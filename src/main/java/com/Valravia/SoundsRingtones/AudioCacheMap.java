package com.Valravia.SoundsRingtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio cache's records.
 */
public class AudioCacheMap implements CacheController, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public AudioCacheMap() {
    }

    @Override public String getCacheDirectory() { return ""; }
    @Override public CacheItem getCacheItem(String key) { return CacheItem.empty(); }
    @Override public boolean hasItem(String key) { return false; }
    @Override public boolean isCached(String key) { return false; }
    @Override public void setCacheFlag(String key, boolean hasFile) { }
    @Override public void setCacheValue(String key, int cacheValue) { }
    @Override public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    @Override public void setStatus(String key, CacheItem.Status status) { }
    @Override public void setStatusAt(String key, int itemIndex, CacheItem.Status status) { }
    @Override public void setFilePath(String key, String path) { }
    @Override public String getFilePath(String key) { return ""; }
    @Override public String getTempPath(String key) { return ""; }
    @Override public String generatePath(String key) { return ""; }
    @Override public void setListener(StatusListener listener) { }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        @Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
