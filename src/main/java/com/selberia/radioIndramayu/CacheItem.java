package com.selberia.radioIndramayu;

/**
 * One entry of an AudioCacheMap: the state of one URL in the cache.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True while the cached file is complete.
     */
    public boolean downloaded;
    /**
     * Name of the cached file inside the cache directory, "" when none was given.
     */
    public String filename = "";
    public Status status = Status.NONE;
    /**
     * Download progress as the client sets it.
     */
    public int progress;

    /**
     * A fresh entry that belongs to no map, for URLs a map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
