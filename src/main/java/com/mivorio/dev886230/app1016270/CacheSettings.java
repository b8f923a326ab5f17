package com.mivorio.dev886230.app1016270;

/**
 * Build-time cache settings read by the player screens' cache sync.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Caching is on whenever external storage is usable.
     */
    public static boolean isCacheEnabled() {
        return StorageUtils.isStorageAvailable();
    }

    /**
     * Downloads the user queued are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
