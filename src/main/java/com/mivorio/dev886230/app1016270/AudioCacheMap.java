package com.mivorio.dev886230.app1016270;

import android.webkit.URLUtil;

import com.mivorio.dev886230.app1016270.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by source URI. The main thread, sync tasks and the saver all use it, so
 * every access is synchronized; the status listener is called outside the lock after each change.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434d31;
    private static final int VERSION = 1;

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry for the key, creating it if missing. Callers hold the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItemState state) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setStatus(String key, CacheItemState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        changed(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItemState state;
        synchronized (this) {
            CacheItem item = entry(key);
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItemState state;
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    public void setPath(String key, String path) {
        CacheItemState state;
        synchronized (this) {
            CacheItem item = entry(key);
            item.path = path;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItemState.NONE;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy, so the caller can read it while others change the map; never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = CacheItem.empty();
        CacheItem stored = items.get(key);
        if (stored != null) {
            item.path = stored.path;
            item.downloaded = stored.downloaded;
            item.state = stored.state;
            item.progress = stored.progress;
        }
        return item;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getDirectory() {
        return StorageUtils.getCacheDirectory();
    }

    /**
     * For example "http://host/a/song.mp3" gives "<directory>/1c2b3a4d_song.mp3"; the hash keeps
     * equal file names from different URIs apart.
     */
    public String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Copies every entry of other into this map; other wins on the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized (other) {
            for (String key : other.items.keySet()) {
                copy.put(key, other.getItem(key));
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * A download cannot survive the process that ran it, so a stored DOWNLOADING is read back as
     * QUEUED; an unknown state name reads as NONE.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            String state = in.readUTF();
            for (CacheItemState value : CacheItemState.values()) {
                if (value.name().equals(state)) {
                    item.state = value == CacheItemState.DOWNLOADING ? CacheItemState.QUEUED : value;
                }
            }
            item.progress = in.readInt();
        }
        return map;
    }
}
