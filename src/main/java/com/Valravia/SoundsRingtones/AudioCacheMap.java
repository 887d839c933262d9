package com.Valravia.SoundsRingtones;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by a track's source URL. It travels in intents as a Parcelable
 * and is kept in a file through write and read; the listener does neither, so a map that arrives
 * or is read has none until one is set.
 */
public class AudioCacheMap implements CacheController, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The map has no Context, so the cache lives where Context.getExternalCacheDir points. */
    private static final String CACHE_FOLDER = "Android/data/com.Valravia.SoundsRingtones/cache";

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The record for key, made on first use by the setters. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }
    @Override public CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }
    @Override public boolean hasItem(String key) { return items.containsKey(key); }
    @Override public boolean isCached(String key) { return getCacheItem(key).cached; }
    @Override public void setCacheFlag(String key, boolean hasFile) { item(key).cached = hasFile; }
    @Override public void setCacheValue(String key, int cacheValue) { item(key).cacheValue = cacheValue; }
    @Override public CacheItem.Status getStatus(String key) { return getCacheItem(key).status; }

    /** Every call reaches the listener, even when the status is the same as before. */
    @Override public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /** Records are found by key, so the index the caller holds the track at is not needed. */
    @Override public void setStatusAt(String key, int itemIndex, CacheItem.Status status) {
        setStatus(key, status);
    }
    @Override public void setFilePath(String key, String path) { item(key).filePath = path; }
    @Override public String getFilePath(String key) { return getCacheItem(key).filePath; }

    /** FileDownloader writes to this path and renames the file to the item's path when complete. */
    @Override public String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    /**
     * A path in the cache directory that is the same for the same URL, so a file downloaded for a
     * record that was lost is found again. The hash keeps URLs with the same file name apart.
     */
    @Override public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + name).getPath();
    }
    @Override public void setListener(StatusListener listener) { this.listener = listener; }

    /** Writes every record, as AudioCacheSaver keeps them in a file. */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.cacheValue);
        }
    }

    /** Reads the records that write wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.cacheValue = in.readInt();
        }
        return map;
    }

    @Override public int describeContents() { return 0; }

    /** In a parcel the records take the form that write gives them. */
    @Override public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
