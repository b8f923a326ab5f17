package com.mivorio.dev886230.app1016270;

/**
 * One entry of the download cache: where the file for a URI lives and what state it is in.
 */
public class CacheItem {
    /**
     * Persisted by name, and sent by name in STATUS_CHANGE broadcasts.
     */
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Absolute path of the cached file, or "" if none.
     */
    public String path = "";
    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    /**
     * Resume position in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
