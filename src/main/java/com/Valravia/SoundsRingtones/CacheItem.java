package com.Valravia.SoundsRingtones;

/**
 * One record of the audio cache: where the track's file is kept, whether that file is complete,
 * and what is being done with the track now.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    /** Answered for a key with no record, so callers need no null check; it is never changed. */
    private static final CacheItem EMPTY = new CacheItem();

    public static CacheItem empty() { return EMPTY; }

    boolean cached;
    Status status = Status.NONE;
    String filePath = "";
    /** A number the cache's users keep with the record; the list screen sets it to 0. */
    int cacheValue;

    public boolean isCached() { return cached; }
    public Status getStatus() { return status; }
}
