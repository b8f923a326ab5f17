/*
 * Runs playlist work off the main thread: it loads a playlist file, expands the last playlist with
 * tracks from string-array resources, and saves the last playlist to a file. Each step reports its
 * outcome through local broadcasts and records its progress as a PlaylistStatus, both in a field
 * and in a private SharedPreferences file that the static query methods read. The static
 * lastPlaylist passes results from one step to the next, so an expand or save needs an earlier
 * load or a setLastPlaylist call. Cancel intents are caught in onStartCommand on the main thread;
 * they set the volatile flag and cancel the active loader or builder, and the worker checks these
 * after each step.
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

public class Audio575693_PlaylistManager extends IntentService {
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before it widens to long. A
     * load intent gets this as its max age only when it carries no MAX_AGE_MILLISECS_EXTRA.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hrs
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager";

    // IntentService actions
    private static final String PLAYLIST_LOAD_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.broadcast.ERROR";

    public static final String STATUS_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String FILENAME_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it lasts across service instances and can be set from outside. It is the only
     * handoff between a load, a later expand and a later save.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it, while onDestroy and broadcastError read it.
     * The persisted copy lives in preferences under the key "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was created last, for loading or saving, and stays set after it
     * finishes, so onStartCommand and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set on the main thread by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelled;

    public Audio575693_PlaylistManager() {
        super("Audio575693_PlaylistManager");
    }

    /**
     * A max age of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylist, so a playlist loaded
     * through this intent is never judged stale, however old the file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, context, Audio575693_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or unreadable. A cancel is
     * marked ERROR_LOADING like a failure, and the caller then marks it CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        Playlist playlist = null;
        try {
            // Stored in the field before load starts, so a cancel arriving on the main thread
            // during the load can mark this loader cancelled.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Read before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Stop here if loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist; // NULL
                }

                // Time passed since the playlist was saved
                long age = timeNow - loader.timestamp;

                // The file loaded ok so check if it is too old
                if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Build the Playlist object from the loaded data
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist as last
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch must come before IOException because FileNotFoundException is a subclass
            // of it. It leaves the status NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Needs no running service, only a context. It falls back to UNKNOWN when no status was ever
     * stored; valueOf throws IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the prefix of the action and broadcast names, but not the extras, whose names lack
     * the "Audio575693." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early, and an IOException falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, so a cancel or onDestroy during the save sees this
            // save loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in any caller sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so receivers can tell CANCELLED_*, ERROR_* and the others
     * apart; callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void	onDestroy() {
        // While SAVING, the loader is doing a save, so only a loader in any other status is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isStarted() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (PLAYLIST_LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A missing extra means the 24-hour default applies. createLoadIntent always sends 0,
            // which turns the check off.
            long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_PLAYLIST_AGE_MILLISECS);

            if ((filename != null) && (!"".equals(filename))) {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // check if it was cancelled
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(PLAYLIST_LOADED_ACTION);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getLastPlaylist
                        // sees the new playlist.
                        setLastPlaylist(loadedPlaylist);
                        outIntent.putExtra(FILENAME_EXTRA, filename);
                        outIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING alike, and STATUS_EXTRA tells the
                    // receiver which one applied.
                    Intent outIntent = new Intent();
                    outIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(STATUS_EXTRA, status.name());
                    outIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // An expand builds on an earlier playlist; without one it fails at once with no
            // filename or id in the error broadcast.
            Playlist previousPlaylist = getLastPlaylist();
            if (previousPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = previousPlaylist.id;

            // Each array id defaults to 0, and getStringArray(0) throws
            // Resources.NotFoundException, so the intent must carry all four ids.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // "".equals(null) is false, so a null filename with the save flag still sets
            // saveAfterExpanding; savePlaylist then rejects the null and reports ERROR_SAVING.
            boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)));

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building, so a cancel intent can call
                    // expander.cancel() while the tracks are added.
                    expander = new Playlist.Builder(previousPlaylist.id, previousPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Only tracks are added. Modes, track index and position carry over
                        // from the previous playlist.
                        expander.shuffleMode = previousPlaylist.shuffleMode;
                        expander.repeatMode = previousPlaylist.repeatMode;
                        expander.trackIndex = previousPlaylist.trackIndex;
                        expander.trackPosition = previousPlaylist.trackPosition;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel seen after building overrides any result, so the expanded playlist is
            // neither broadcast nor stored.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the new playlist before it becomes lastPlaylist and before
                // PLAYLIST_EXPANDED goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLastPlaylist(expandedPlaylist);
                    outIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }

                // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then to
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (PLAYLIST_SAVE_ACTION.equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid; with no last playlist it
            // ends at ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist previousPlaylist = getLastPlaylist();
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(previousPlaylist, filename);
        } else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels any loader or builder still started or
                // running.
                stopSelf();
            }
        }

        // Every intent, the cancel one included, still goes to the worker queue, where a cancel
        // action reaches onHandleIntent and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
