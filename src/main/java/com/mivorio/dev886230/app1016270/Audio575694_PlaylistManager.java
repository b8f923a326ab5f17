/*
 * Runs playlist load, expand and save requests as queued intents on a background worker, one at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can query progress through the
 * static helpers even when the service is not running. A successful load or expand replaces the
 * static current playlist, and both expanding and saving work on whatever that playlist holds at
 * the time. A CANCEL intent is intercepted in onStartCommand to flag the running loader or
 * builder, and is never processed as work.
 */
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

public class Audio575694_PlaylistManager extends IntentService {

    //  Action constants
    private static final String ACTION_PREFIX =
            "com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.";
    /**
     * Action names are this prefix plus a suffix; the broadcasts this service sends use the same
     * prefix, so receivers can build their action names from getActionPrefix.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    //  Parameters
    private static final String PARAMS_PREFIX =
            "com.mivorio.dev886230.app1016270.PlaylistManager.extra.";
    /**
     * Extra keys use a different prefix from the actions; both the request intents and the
     * outgoing broadcasts carry their values under these keys.
     */
    private static final String EXTRA_FILENAME =
            PARAMS_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PARAMS_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            PARAMS_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            PARAMS_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PARAMS_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PARAMS_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PARAMS_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PARAMS_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            PARAMS_PREFIX + "STATUS";

    //  Shared Preferences
    private static final String PREFS_NAME =
            "com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager";
    /**
     * Status is persisted under this preferences file and key, so it outlives the service instance
     * and can be read through any ContextWrapper.
     */
    private static final String PREFS_STATUS =
            "STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;   //  24 hours

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy, so a cancel reaches the loader or builder currently
     * in use.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    /**
     * Set by a CANCEL intent; load and expand handling check it to report a cancellation instead
     * of a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared with code outside the service and survives the service being
     * destroyed between requests; a successful load or expand replaces it, and SAVE writes
     * whatever it holds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last step
     * recorded by any instance; with no stored status they see UNKNOWN and return false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    public Audio575694_PlaylistManager() {
        super("Audio575694_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads;
     * only an intent without this extra gets the 24-hour default.
     */
    static Intent createLoadIntent(final Context packageContext,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio575694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed, which is set as ERROR_LOADING; the caller then marks a cancel CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist   playlist = null;

        // Assigned to the field before loading so that a CANCEL arriving during the load can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so the file age is measured from when the request
                // started rather than after the file was read.
                final long nowMillisecs = System.currentTimeMillis();

                //  Load the file
                loader.load(this, filename);

                //  If we got it without being cancelled, use it
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAge = nowMillisecs - loader.timestamp;

                    //  If a max age was specified, and the playlist is too old, mark it as stale
                    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //  The playlist is fresh
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before onHandleIntent broadcasts
                        // PLAYLIST_LOADED and makes this the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
        // broadcast that carries whatever filename was given.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            //  Save the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // The field holds this saving loader, so onDestroy leaves it running while the
                    // status is SAVING, though a CANCEL intent still marks it.
                    loader.save(this, filename);
                    // SAVED is recorded before the broadcast, so receivers that call readStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    //  Indicate that the playlist was saved
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The broadcast reports the current status field, so callers must set the failure status
     * before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The stored string is turned back into a status with valueOf, so it must be a PlaylistStatus
     * name, which is what setStatus writes; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        //  Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still starting or running has its state set to CANCELLED unless a save
        // is in progress; a running builder is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isStarted() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one queued intent at a time, so load,
     * expand and save never overlap; CANCEL intents also arrive here but match no branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //  Note: Cancelling is handled in onStartCommand
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                //  Load the playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    //  If the request was cancelled, report it as an error
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // A cancel flagged by onStartCommand, by the loader or by a builder
                        // overrides whatever status loadPlaylist set, and a playlist that did load
                        // is neither broadcast nor made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            generatePlaylistLoadedIntent(playlist, filename);
                        } else {
                            //  No playlist could be loaded
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A missing or empty filename means no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion works from the static current playlist, not from the intent; without
                // one it ends with ERROR_EXPANDING and an error broadcast that has no id.
                final Playlist playlist = currentPlaylist;
                //  Expand the playlist
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four string-array resource ids; an absent extra
                    // reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty;
                    // savePlaylist itself turns a null filename into ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    //  If the request was cancelled, don't process anything
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        //  Expand the playlist
                        final Resources res = getResources();
                        if (res != null) {

                            // Stored in the field before building, so a CANCEL during addTracks or
                            // build can stop it through onStartCommand.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Playback state is copied so the expanded playlist resumes with
                                // the same track, position, shuffle and repeat settings.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.trackIndex = playlist.trackIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.trackPosition = playlist.trackPosition;

                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    //  If the request was cancelled, report it as an error
                    if ((expander != null) && expander.isCancelled()) {
                        // A builder cancelled during the build is reported as a cancellation even
                        // if build returned a playlist, and that playlist is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // The audio service is notified and currentPlaylist is replaced before
                            // any save, so the save writes the expanded playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            generatePlaylistExpandedIntent(newPlaylist);
                            //  Save what we've expanded, if requested
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the final status, SAVED or ERROR_SAVING; with no current
                // playlist it fails straight away.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void generatePlaylistLoadedIntent(final Playlist playlist,
                                              final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers of the broadcast already get the
            // new playlist from getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void generatePlaylistExpandedIntent(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast for the same reason as after a load.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while earlier work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf destroys the service, and onDestroy then cancels any loader or builder
                // that is still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService and queued, but onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
