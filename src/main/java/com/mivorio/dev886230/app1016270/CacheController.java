package com.mivorio.dev886230.app1016270;

/**
 * What AudioCacheService hands out through its binder.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }
}
