package com.mivorio.dev886230.app1016270;

import android.content.Intent;

import com.mivorio.dev886230.app1016270.CacheItem.CacheItemState;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) into a cache file that is not the one open in
 * AudioCacheService (AUDIO_CACHE_FILENAME), then replies SAVED or ERROR with the request's extras,
 * which include the autoplay fields.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map if there is one, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItemState.DOWNLOADED);
            if (write(this, filename, map)) {
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, intent, result);
    }
}
