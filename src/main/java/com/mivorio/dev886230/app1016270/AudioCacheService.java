/*
 * Keeps the map from audio source URIs to cached files and hands slow work to other services by
 * intent: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read the
 * map under a cache filename, and AudioCacheUpdater records downloads tagged with another cache
 * file. Their results return as local broadcasts to four inner receivers, which update the current
 * AudioCacheMap and send AudioCache broadcasts to the app. savingFilename and loadingFilename stop
 * a second save or load of the same file while one runs. pendingDownloads and activeDownloads hold
 * the foreground notification until the last started download ends, when a changed map is saved.
 */
package com.mivorio.dev886230.app1016270;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev886230.app1016270.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Registry of map objects keyed by cache filename, created on first put. Being static, it is
     * shared by every instance of the service in the process, so a map put here before a save, or
     * before a switch to another file, can still be found by name afterwards.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Assigned in onCreate; every broadcast sent and every receiver registered by this class goes
     * through it, so nothing may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional in-process listener that cacheStatusListener calls after sending its STATUS_CHANGE
     * broadcast; while it is null only the broadcast goes out.
     */
    private CacheController.StatusListener statusListener;
    /**
     * Name of the cache file the current map belongs to; it stays empty until openCacheFile first
     * switches. Downloads are tagged with it, and the receivers compare incoming filenames with it
     * to tell replies for the open map from replies for other files.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight, or empty when none runs; startSaver drops a request for this
     * same name, and each saver reply for it resets the field to empty.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty; loadFile drops a request for this same name until
     * a loader reply clears it.
     */
    private String loadingFilename;
    /**
     * A load queued behind a save: whichever saver reply ends the current save calls loadFile with
     * it and then empties it.
     */
    private String pendingFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() that have not yet ended. The terminal handlers decrement it
     * and clamp it at zero; on reaching zero they save a changed map and drop the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Source URIs whose download is in flight. It is created on first add and set back to null
     * once emptied, so null and empty both mean none pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Compared with lastChangeMillis by hasChanges. Example: a change stamped at 1000 and a save
     * at 1200 give no changes; a later change at 1300 gives changes again.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;

    /**
     * Attached to every map that becomes current; reports a deletion done through the map as a
     * DELETED broadcast, or a failure as an error broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built when the service object is constructed; onCreate replaces it when it is null or the
     * shared EMPTY map and only then attaches cacheStatusListener, because that listener needs
     * localBroadcastManager.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map that becomes current. Stamping lastChangeMillis on every status change
     * is what makes the next saveIfChanged write the map; the status travels in the broadcast as
     * its enum name.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItemState status) {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // notify local listener, if any
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A null or empty key is ignored, and a null map removes the entry for the key instead of
     * storing it.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0)
            return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, or while nothing has ever been put.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFilename only when a change is newer than the
     * last completed save; startSaver then drops the request if currentFilename is empty or that
     * file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Writes the flag "notfound_" plus filename into the private preferences file named
     * AudioCacheService; mergeCacheFile reads the same key and skips any file flagged here. Null
     * or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * This and the next two setters forward to the current map and do nothing once onDestroy has
     * set cache to null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItemState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * new download was started; returns false for a null or empty URI, with no map, or when
     * storage is unavailable. The pending check comes before the argument checks, so a repeat call
     * for an in-flight URI starts nothing.
     */
    public final boolean download(String srcUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(srcUri))
            return true;

        if (cache == null || srcUri == null || srcUri.length() <= 0)
            return false;

        if (!overwrite) {
            // Check if already in cache
            if (cache.isCached(srcUri)) {
                String path = cache.getPath(srcUri);
                // An entry marked cached whose file has gone from disk is not reported; control
                // falls through and the file is fetched again.
                if (new File(path).exists()) {
                    // Setting READY here fires cacheStatusListener, so the change is stamped even
                    // though nothing new is downloaded.
                    cache.setStatus(srcUri, CacheItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", srcUri);
                    intent.putExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);
                    if (autoplay && pendingIntent != null) {
                        try {
                            // Autoplay fires at once here because no download will follow to fire
                            // it later.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // nothing we can do if the intent is cancelled
                        }
                    }
                    return true;
                }
            }
        }

        if (StorageUtils.isStorageAvailable()) {
            // QUEUED is set before the downloader starts, so cancelDownload, which acts only on
            // QUEUED or DOWNLOADING, can already cancel this URI.
            cache.setStatus(srcUri, CacheItemState.QUEUED);

            // The cache directory must exist before the downloader writes into it; when it already
            // exists mkdirs just returns false, which is ignored.
            new File(cache.getDirectory()).mkdirs();
            String path = cache.createPath(srcUri);
            cache.setPath(srcUri, path);

            // download it
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", srcUri);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH", cache.getPath(srcUri));
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", autoplay);
            // Tagging the request with the open cache file lets FileDownloaderReceiver later
            // decide whether the reply belongs to the open map or must be forwarded to
            // AudioCacheUpdater for another file.
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null)
                intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT", pendingIntent);

            // do not overwrite
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.OVERWRITE", false);
            ArrayList<String> values = new ArrayList<String>();
            values.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev886230.app1016270.extra.UNACCEPTABLE_MIME_TYPES", values);

            // The shared builder is reused, so the content text is reset to empty here; PROGRESS
            // broadcasts later fill in the file's name and a progress bar.
            Notification notification = buildNotification().setContentText("").build();
            // The count is raised before the service goes to the foreground, so each terminal
            // broadcast that decrements it is matched by one increment here.
            activeDownloads++;
            // Every download re-posts the same notification id, so concurrent downloads share one
            // notification.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);

            // Added last, after the downloader has been started; until this URI leaves the set, a
            // repeat call returns true at the top of this method.
            addPending(srcUri);
            return true;
        }

        return false;
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set;
     * AudioCacheLoaderReceiver then folds the open map into the loaded one and deletes that file.
     * filename must not be null, and an empty one returns at once.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() <= 0)
            return;

        // Have we previously checked this file and it wasn't there?
        boolean fileNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                fileNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        // Files flagged by markNotFound and the currently open file are never requested again.
        if (fileNotFound == false && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Makes filename the open cache file; the same name again does nothing, and filename must not
     * be null.
     */
    public final void openCacheFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            // First open: switching with merge set keeps entries gathered before any file was open
            // instead of dropping them.
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // The outgoing map is registered under its old name before it is saved, so it can
            // still be found by that name after cache is replaced by switchCache.
            putCacheMap(currentFilename, cache);
            saveCache(currentFilename);
        }
        // Also reached when cache is null, in which case the new file's map is switched in without
        // saving anything.
        switchCache(filename, false);
    }

    /**
     * Plain download: no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String srcUri) {
        return download(srcUri, false, false, null);
    }

    /**
     * Only a URI that is QUEUED or DOWNLOADING gets a cancel request; any other state, or an
     * unknown URI, is ignored. The outcome comes back as a FileDownloader CANCELLED broadcast,
     * handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String srcUri) {
        if (cache == null || srcUri == null || srcUri.length() <= 0) {
            return;
        }

        CacheItemState stateFor = cache.getStatus(srcUri);
        if (stateFor == CacheItemState.QUEUED || stateFor == CacheItemState.DOWNLOADING) {
            Intent iCancelDownload = new Intent("com.mivorio.dev886230.app1016270.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            iCancelDownload.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", srcUri);
            iCancelDownload.putExtra("com.mivorio.dev886230.app1016270.extra.TIMESTAMP", System.currentTimeMillis());
            iCancelDownload.putExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(iCancelDownload);
        }
    }

    /**
     * Returns true for any cached URI while storage is available, even when its stored path is
     * empty and nothing is done; returns false otherwise. The file itself is removed
     * asynchronously by FileDeleter, so the state update and DELETED broadcast arrive later
     * through the callback.
     */
    public final boolean delete(final String srcUri) {
        if (cache != null && srcUri != null && srcUri.length() > 0 && StorageUtils.isStorageAvailable()) {
            if (cache.isCached(srcUri)) {
                final String path = cache.getPath(srcUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // do this in thread
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The callback can arrive after onDestroy has set cache to null,
                                // in which case its result is dropped.
                                if (cache == null)
                                    return;
                                if (success) {
                                    cache.setDownloaded(srcUri, false);
                                    cache.setStatus(srcUri, CacheItemState.READY);
                                    broadcastDeleted(srcUri, path);
                                } else {
                                    broadcastErrorFor(srcUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so only the entry is reset to not downloaded
                        // and READY, with no DELETED broadcast.
                        cache.setDownloaded(srcUri, false);
                        cache.setStatus(srcUri, CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map an empty CacheItem is returned instead of null, so callers need no null check.
     */
    public final CacheItem getItem(String srcUri) {
        if (cache != null) {
            return cache.getItem(srcUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * This and the next two lookups answer false or an empty path while no map is set.
     */
    public final boolean contains(String srcUri) {
        if (cache != null) {
            return cache.contains(srcUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String srcUri) {
        if (cache != null) {
            return cache.isCached(srcUri);
        } else {
            return false;
        }
    }

    public final String getPath(String srcUri) {
        if (cache != null) {
            return cache.getPath(srcUri);
        } else {
            return "";
        }
    }

    /**
     * The file for a path stored in a CacheItem; a relative path is taken inside the cache
     * directory.
     */
    public final String getCachePath(String path) {
        // Example: with a cache directory of /cache, the stored path a.mp3 becomes /cache/a.mp3,
        // while /music/a.mp3 is returned unchanged.
        if (cache == null || new File(path).isAbsolute()) {
            return path;
        }
        return new File(cache.getDirectory(), path).getPath();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because the receivers registered below and the status listener both use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        StorageUtils.init(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification channel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The channel id must match the id given to the builder in buildNotification, or the
            // download notification has no channel on Android 8 and later.
            channel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }


        // The shared EMPTY map must never become the working map, so it is replaced here like a
        // missing one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only when its field is still null, so a receiver
        // is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the save guard, so no stale name
                // blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise the load guard starts empty once the loader receiver is listening.
                loadingFilename = "";
            }
        }


        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016270.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED skips the
     * save when hasChanges is false. The intent and its action are read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        boolean onlyIfChanged;
        String filename;

        if (action.equals("com.mivorio.dev886230.app1016270.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev886230.app1016270.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev886230.app1016270.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);

        } else if (action.equals("com.mivorio.dev886230.app1016270.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev886230.app1016270.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service as its CacheController is returned for each bind.
        return new ServiceBinder<CacheController>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply reaches them while the service is torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run while cache and currentFilename are still set; startSaver also
        // puts the map into the static registry, which keeps it reachable after this service drops
        // it.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners stops the map calling into this dead service if it is still
            // used from the registry.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Does nothing for an empty filename, a null map or a file already being saved. The map is
     * registered under filename before the saver starts, and the service is started with
     * startForegroundService on Android 8 and later through ContextCompat.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A filename with no registered map gets a fresh empty map, or keeps the current one when
     * merging; it is registered and loaded from disk, and the LOADED reply then calls back here
     * with merge set. A registered map has its
     * listeners reattached and, when merging, takes in the entries of the map being left before it
     * becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cache = merge && cache != null ? cache : new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(filename, cache);
            loadFile(filename);

        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = cacheStatusListener;

            // The identity check keeps a map from merging into itself, for example when the LOADED
            // reply calls back here and the registry still holds the current map.
            if (merge && cache != null && newCacheMap != cache) {
                newCacheMap.merge(cache);
            }

            cache = newCacheMap;
        }

        // currentFilename changes in both branches, including when the load has only been
        // requested and its result is still on the way.
        currentFilename = filename;
    }

    /**
     * True only when a change has been stamped after the last completed save; both stamps start at
     * zero, so a new service has no changes.
     */
    private boolean hasChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    private NotificationCompat.Builder buildNotification() {
        // Built once and then reused, so each later build keeps whatever text and progress were
        // last set on it.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A request for the file already loading is dropped. A queued pendingFilename equal to this
     * name is cleared so a saver reply does not load it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final boolean isPending(String srcUri) {
        // False when the set is null, which is its state whenever nothing is pending.
        return (pendingDownloads != null && srcUri != null && pendingDownloads.contains(srcUri));
    }

    private void addPending(String srcUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps the usually small set compact, and adding a URI already present
            // changes nothing.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(srcUri);
    }

    /**
     * Handles FileDownloader replies. A reply is applied to the open map when it is tagged with
     * currentFilename or the open map holds its URI; DOWNLOADED replies for other files are also
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String broadcastFilename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file a was open and finishing after a switch to
            // file b is tagged a, so forCurrentFile is false.
            boolean forCurrentFile = (broadcastFilename != null && broadcastFilename.equals(currentFilename));

            if ("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (forCurrentFile || cache.contains(srcUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH");
                    cache.setStatus(srcUri, CacheItemState.DOWNLOADING);

                    // Re-adding the URI means a download() call for it returns early while it
                    // runs, even when this service did not start it.
                    addPending(srcUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", srcUri);
                    downloadingIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (forCurrentFile || cache.contains(srcUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH");

                    cache.setDownloaded(srcUri, true);
                    // The status change fires cacheStatusListener, which stamps the change that
                    // the save below picks up.
                    cache.setStatus(srcUri, CacheItemState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Play!
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing we can do if the intent is cancelled
                            }
                        }
                    }

                    // Computed before the URI is removed from pendingDownloads, since isPending
                    // would be false afterwards.
                    boolean cancelNotification = forCurrentFile || isPending(srcUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(srcUri, toPath);

                    // Only a download counted by download() or tagged with the open file lowers
                    // the count; when it reaches zero the changed map is saved and the
                    // notification is removed with the service leaving the foreground.
                    if (cancelNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file: let AudioCacheUpdater
                // record it, forwarding everything in the download intent
                if (!forCurrentFile) {
                    String toPath = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH");
                    // Forwarding needs the cache filename, the URI and the target path; this also
                    // returns for an untagged download, whose broadcastFilename is null.
                    if (broadcastFilename == null || broadcastFilename.length() <= 0 || srcUri == null || srcUri.length() <= 0 || toPath == null || toPath.length() <= 0)
                        return;

                    Intent iSetDownloaded = new Intent("com.mivorio.dev886230.app1016270.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // All original extras are copied first, then the explicit keys below overwrite
                    // any values with the same names.
                    iSetDownloaded.putExtras(intent.getExtras());
                    iSetDownloaded.putExtra("com.mivorio.dev886230.app1016270.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                    iSetDownloaded.putExtra("com.mivorio.dev886230.app1016270.extra.KEY", srcUri);
                    iSetDownloaded.putExtra("com.mivorio.dev886230.app1016270.extra.PATH", toPath);
                    // Autoplay already fired above when the open map holds the URI.
                    if (cache.contains(srcUri))
                        iSetDownloaded.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);

                    // Started as a foreground service on Android 8 and later through
                    // ContextCompat.
                    ContextCompat.startForegroundService(AudioCacheService.this, iSetDownloaded);
                }
            }

            if ("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (forCurrentFile || cache.contains(srcUri)) {
                    long progress = intent.getLongExtra("com.mivorio.dev886230.app1016270.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev886230.app1016270.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH");
                    // Only the last path segment is shown in the notification; the backslash is
                    // tried only when no forward slash exists. Example: /x/y/song.mp3 becomes
                    // song.mp3.
                    if (path == null) {
                        path = "";
                    } else {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            path = path.substring(slash + 1);
                        }
                    }

                    // Example: 512000 of 1024000 bytes shows a half-full bar; both values come as
                    // longs and are cast to int for the builder.
                    Notification notification = buildNotification()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (forCurrentFile || cache.contains(srcUri)) {
                    // The cancelled entry keeps its place in the map with state CANCELLED.
                    cache.setStatus(srcUri, CacheItemState.CANCELLED);

                    // As for DOWNLOADED, only a download this service counted or one for the open
                    // file releases its pending slot and lowers the count.
                    if (forCurrentFile || isPending(srcUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(srcUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev886230.app1016270.FileDownloader.broadcast.ERROR".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (forCurrentFile || cache.contains(srcUri)) {
                    cache.setStatus(srcUri, CacheItemState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.ERROR_MESSAGE");
                    // With a message the error broadcast names the URI; without one a generic
                    // error goes out with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(srcUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (forCurrentFile || isPending(srcUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(srcUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, ignoring any reply whose filename is not the save in
     * flight. Every outcome clears the guard and starts a queued load, but only SAVED stamps
     * lastSaveMillis, so after a cancelled or failed save hasChanges stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveMillis = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // Cleared here even when loadFile dropped the request because that same
                        // file is already loading.
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE comes from mergeCacheFile;
     * any other comes from loadFile and completes a switch to the open file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;

                    // A merge reply naming the open file, or one whose map is not in the registry,
                    // changes nothing and sends no LOADED broadcast.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cacheToMergeWithAndDelete = getCacheMap(filename);
                        if (cacheToMergeWithAndDelete != null) {
                            cacheToMergeWithAndDelete.deleteListener = deleteListener;
                            cacheToMergeWithAndDelete.statusListener = cacheStatusListener;

                            // The loaded map is the target: the open map's entries are merged into
                            // it, and it then replaces the open map under currentFilename.
                            if (cacheToMergeWithAndDelete != cache && cache != null) {
                                cacheToMergeWithAndDelete.merge(cache);
                            }
                            cache = cacheToMergeWithAndDelete;
                            putCacheMap(currentFilename, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File loaderFile = getFileStreamPath(filename);
                            final String loaderFileAbsolutePath = loaderFile.getAbsolutePath();

                            if (loaderFile.exists()) {
                                // do this in thread but ignore whether succeeded or not.
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                    }
                                }).execute(loaderFileAbsolutePath);
                            }

                            // the merged file is not to be loaded again
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                // Removing the merged file's map from the registry keeps a later
                                // lookup by that name from returning the map now in use as the
                                // open one.
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }

                    if (merged) {
                        // Stamping a change makes the next saveIfChanged write the merged map back
                        // under the open filename.
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else {
                    // A load for a file no longer open only clears the guard; its map stays in the
                    // registry and no LOADED broadcast is sent.
                    if (filename.equals(loadingFilename))
                        loadingFilename = "";
                    if (filename.equals(currentFilename)) {
                        // merge is true so switchCache keeps using the registered map, folding in
                        // the map being left when the two differ.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // A completed load counts as a change, so the next saveIfChanged writes
                        // the file back even when nothing else happened.
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation of the load in flight is reported to the app.
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.MERGE_AND_DELETE", false)) {
                    // The merge file does not exist, so it is flagged and mergeCacheFile will not
                    // ask for it again; a null name is ignored by markNotFound.
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
                // A failed merge is neither reported nor flagged, so a later mergeCacheFile for
                // the same file asks again.
                if (intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.MERGE_AND_DELETE", false)) {
                    // deal with this failure silently
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies keyed by KEY, for downloads recorded in a cache file other
     * than the open one. CANCELLED and ERROR only release the pending slot and lower the count,
     * without any broadcast to the app.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.KEY");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
                // AUTOPLAY was forced to false when forwarding if the open map held the URI, since
                // FileDownloaderReceiver already sent the intent in that case.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // nothing we can do if the intent is cancelled
                        }
                    }
                }

                // When the open map also held the URI, the DOWNLOADED handler has usually already
                // released its pending slot, so the reply lands in the else branch and only sends
                // the DOWNLOADED broadcast.
                if (isPending(srcUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(srcUri, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(srcUri, path);
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.KEY");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (isPending(srcUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev886230.app1016270.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String srcUri = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.KEY");
                if (srcUri == null || srcUri.length() <= 0)
                    return;

                if (isPending(srcUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * This and the helpers below send local broadcasts with the default category and no other side
     * effects.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra and no message, unlike broadcastErrorFor.
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String srcUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILE", srcUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the open map and for ones AudioCacheUpdater recorded in another
     * file.
     */
    final void broadcastDownloaded(final String srcUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", srcUri);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String srcUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", srcUri);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the open file or after a merge, with the name of the file that
     * was read.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016270.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016270.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
