package com.Valravia.SoundsRingtones;

/**
 * The audio cache's records, keyed by a track's source URL.
 */
public interface CacheController {
    /** Told of every status change of an item. */
    interface StatusListener {
        void onStatusChanged(String filePath, CacheItem.Status status);
    }

    String getCacheDirectory();
    CacheItem getCacheItem(String key);
    boolean hasItem(String key);
    boolean isCached(String key);
    void setCacheFlag(String key, boolean hasFile);
    void setCacheValue(String key, int cacheValue);
    CacheItem.Status getStatus(String key);
    void setStatus(String key, CacheItem.Status status);
    void setStatusAt(String key, int itemIndex, CacheItem.Status status);
    void setFilePath(String key, String path);
    String getFilePath(String key);
    String getTempPath(String key);
    String generatePath(String key);
    void setListener(StatusListener listener);
}
