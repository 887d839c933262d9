package com.Valravia.SoundsRingtones;

/**
 * One record of the audio cache.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public static CacheItem empty() { return EMPTY; }

    boolean cached;
    Status status = Status.NONE;

    public boolean isCached() { return cached; }
    public Status getStatus() { return status; }
}
