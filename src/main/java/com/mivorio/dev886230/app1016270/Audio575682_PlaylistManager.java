package com.mivorio.dev886230.app1016270;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>This class manages the loading, saving, and expanding of a playlist.
 */
public class Audio575682_PlaylistManager extends IntentService {
    /*
     * Intent Extra values
     * ==========================================================================
     */
    /** Key for the filename of a playlist */
    private static final String FILENAME = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME";
    /** Key for the status name of the most recent action */
    private static final String STATUS = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.STATUS";
    /** Key for the ID of a playlist */
    private static final String PLAYLIST_ID = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.PLAYLIST_ID";

    /** Playlist's max age in milliseconds. */
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** For the array of files resource id */
    private static final String FILES_RES_ID = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILES_RES_ID";
    /** For the array of titles resource id */
    private static final String TITLES_RES_ID = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.TITLES_RES_ID";
    /** For the array of track descriptions resource id */
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** For the array of track types resource id */
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** For the save after expanding flag */
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Intent Action values
     * ==========================================================================
     */
    /** Action to load the specified file */
    private static final String ACTION_LOAD = "action.LOAD";

    /** Action to expand variant tracks in the current playlist */
    private static final String ACTION_EXPAND = "action.EXPAND";

    /** Action to save the current playlist */
    private static final String ACTION_SAVE = "action.SAVE";

    /** Action to cancel the current activity */
    private static final String ACTION_CANCEL = "action.CANCEL";

    /** Action when a new playlist has been loaded */
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    /** Action when a playlist has been expanded */
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /** Action when the current playlist has been saved */
    private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /** Action when a new playlist has NOT been loaded */
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    /** Action when an erroneous condition has been detected */
    private static final String ERROR = "broadcast.ERROR";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with getCurrentPlaylist callers in the same process.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never cleared in this class, so it holds for every intent this
     * instance still handles.
     */
    private volatile boolean cancelled;

    /**
     * IntentService handles queued intents one at a time on a worker thread named by this string.
     */
    public Audio575682_PlaylistManager() {
        super("Audio575682_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD,
                null, context, Audio575682_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, overriding the one-day default that
        // applies when the extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist file.
     *
     * @param filename           name of the playlist file
     * @param maxAgeMilliseconds maximum accepted age of the file, or 0 for any age
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // The playlist loader must exist
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Load the playlist
                long now = System.currentTimeMillis();
                // The time is taken before reading, so a slow read does not add to the measured
                // age.
                playlistLoader.load(this, filename);
                // A cancelled or failed read returns null as ERROR_LOADING; the caller then marks
                // a cancel CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Check for arbitrarily old playlists
                long age = now - playlistLoader.timestamp;
                // A timestamp in the future gives a negative age and also counts as stale. With
                // the default 86400000 ms, a file written 25 hours earlier has age 90000000 and is
                // rejected.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    // Playlist is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Go from the loader's data model to the playlist data model
                playlist = playlistLoader.toPlaylist(this);

                // Playlist was loaded successfully
                setStatus(PlaylistStatus.FRESH);

                // Pass the playlist to the Audio Service
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // Playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Callers get null and read the reason from the stored status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws for a stored name that is not
     * a PlaylistStatus constant, so stored names must stay in step with the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        String statusStr;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Get the action prefix which uniquely identifies actions handled by this service.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix; senders and receivers must
        // build names the same way.
        return "com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a file.
     *
     * @param playlist the playlist to save
     * @param filename name of the target file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist, or a null or empty filename, counts as a save error.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the saved intent is passed on, so a receiver that
                    // calls readStatus sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(getActionPrefix() + PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(FILENAME, filename);
                    this.broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            // The error intent carries ERROR_SAVING because broadcastError reads the status just
            // set.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit returns only after the write, so the static is* checks in other components see the
     * new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error status to the client.
     *
     * @param filename   Name of the filename having the problem (optional).
     * @param playlistId Playlist identifier having the problem (optional).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the in-memory status, so setStatus must be called first.
        errorIntent.putExtra(STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Get the current playlist in memory.
     *
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work without a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would only see it after the current intent finishes. The intent is
            // still queued below and later ignored.
            if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
                cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress activity
        if (status != PlaylistStatus.SAVING) {
            // A loader busy during SAVING is left to finish; otherwise an active read or write is
            // cancelled. The builder is cancelled whenever it is still pending or running.
            if (this.playlistLoader != null
                    && (this.playlistLoader.isStarted() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistBuilder != null
                && (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename goes through broadcastError as ERROR_LOADING, not as
                // PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Check for cancellation
                    if (cancelled
                            || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        // Cancellation wins even when a playlist was read; currentPlaylist then
                        // keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the loaded intent is passed on, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(STATUS, this.status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already in memory; without one it fails with
                // ERROR_EXPANDING and no ids.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // Get the data that are needed to build the new playlist
                    int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        // Check for cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                        return;
                    } else if (oldPlaylist != null) {
                        // Build a new playlist around the old one
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.Builder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] tracktypes = resources.getStringArray(trackTypesResourceId);

                                // Copying id, name, modes, track index and position keeps the
                                // expanded playlist's identity; only the tracks come from the
                                // arrays.
                                playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
                                playlistBuilder.repeatMode = oldPlaylist.repeatMode;

                                playlistBuilder.trackIndex = oldPlaylist.trackIndex;
                                playlistBuilder.trackPosition = oldPlaylist.trackPosition;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions,
                                        tracktypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Check for cancellation
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        // A cancel during the build is reported even if build returned a playlist,
                        // and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // Playlist was expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist to the Audio Service
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the expanded intent is passed on, as on load; the
                            // save starts only after that.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist, if requested
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // The playlist was NOT expanded successfully...
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // The playlist was not loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // Saves whatever playlist is in memory; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Take no action on cancel in an intent service
            }

        }
    }

}
