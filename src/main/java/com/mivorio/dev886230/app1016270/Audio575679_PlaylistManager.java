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
 * IntentService that runs load, expand and save intents one at a time on a worker thread. Cancel
 * is acted on in onStartCommand, on the main thread, so it can reach work already running. Status
 * is mirrored to SharedPreferences so other components can query it.
 */
public class Audio575679_PlaylistManager extends IntentService {
	
	//  Playlist currently loaded by default and used for expanding playlists
	private static Playlist currentPlaylist;

	private static final long MAX_AGE_MILLIS_DEFAULT = 86400000L;  // 24 hours in milliseconds
	private static final String PREFS_NAME = "com.mivorio.dev886230.app1016270.Audio575679.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	public Audio575679_PlaylistManager() {
		super(Audio575679_PlaylistManager.class.getSimpleName());
	}

	/*
	 * Convenience method to build an Intent to load a playlist 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionLoad(), null, context, Audio575679_PlaylistManager.class);
		intent.putExtra(getExtraFileName(), filename );
		// set max file age to zero to never reload a loaded playlist
		intent.putExtra(getExtraMaxAgeMilliSecs(), 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed after open, or when the file is stale,
	 * missing or unreadable. The status records which case; a cancel is marked ERROR_LOADING like a
	 * failure, and the caller then marks it CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			if (playlistLoader != null) {
		        final long now = System.currentTimeMillis();

		        playlistLoader.load(this, filename);
		        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	return null;
		        }
		        
				final long age = now - playlistLoader.timestamp;
			
				// A max age of zero or less skips the check. A timestamp in the future (age < 0)
				// counts as stale.
				if (maxFileAgeMillis > 0 &&
					(age < 0L || age > maxFileAgeMillis)) {
					// too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/*
	 * The action to load a playlist
	 */
	public static String getActionLoad() {
		return getActionPrefix() + "action.LOAD";
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev886230.app1016270.Audio575679.PlaylistManager.";
	}
	
	/*
	 * Get the current playlist that was already loaded/expanded
	 * Will return null if no playlist was loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * The playlist filename
	 */
	public static String getExtraFileName() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME";
	}
	
	/*
	 * The maximum age (in milliseconds) a playlist may be before we want to
	 * re-fetch it. A value of zero means to never check the age of the 
	 * playlist file.
	 * The default value used if not specified is 24 hours (one day).
	 */
	public static String getExtraMaxAgeMilliSecs() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A missing key reads as UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/*
	 * Cancel loading or expanding.
	 */
	public static String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	/*
	 * Save the current playlist to the file named by getExtraFileName().
	 */
	public static String getActionSave() {
		return getActionPrefix() + "action.SAVE";
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Save it
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify receivers that the playlist has been saved
					Intent broadcast = new Intent();

					broadcast	.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(getExtraFileName(), filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		// Also reached after an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*
	 * Expand the active playlist 
	 */
	public static String getActionExpand() {
		return getActionPrefix() + "action.EXPAND";
	}
	
	public static String getExtraDescriptionsResId() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}

	public static String getExtraFilesResId() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILES_RES_ID";
	}

	public static String getExtraPlaylistId() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.PLAYLIST_ID";
	}

	// whether to save the playlist after expanding it
	public static String getExtraSaveAfterExpanding() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	public static String getExtraTitlesResId() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.TITLES_RES_ID";
	}

	public static String getExtraTrackTypesResId() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}
	
	/*
	 * Send notification that the playlist could not be loaded in case the
	 * caller needs to know this.
	 */
	public static String getBroadcastPlaylistNotLoaded() {
		return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	}

	/*
	 * Send notification that the playlist has been loaded in case the
	 * caller needs to know this.
	 */
	public static String getBroadcastPlaylistLoaded() {
		return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	}
	
	/*
	 * Send notification that the playlist has been saved in case the
	 * caller needs to know this.
	 */
	public static String getBroadcastPlaylistSaved() {
		return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	}
	
	/*
	 * Send notification that the playlist has been expanded in case the
	 * caller needs to know this.
	 */
	public static String getBroadcastPlaylistExpanded() {
		return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	}
	
	/**
	 * Updates both the field, which is read for broadcast extras, and the preference, which
	 * readStatus uses. commit() writes synchronously, so the new value is readable as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		// Notify receivers that the playlist action failed or was cancelled
		Intent broadcast = new Intent();

		broadcast	.setAction(getActionPrefix() + "broadcast.ERROR")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(getExtraStatus(), status.name());
		
		if (filename != null)
			broadcast.putExtra(getExtraFileName(), filename);
		
		if (id != null)
			broadcast.putExtra(getExtraPlaylistId(), id);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/*
	 * The status of the playlist (e.g. fresh, stale, loading) to report.
	 */
	public static String getExtraStatus() {
		return "com.mivorio.dev886230.app1016270.PlaylistManager.extra.STATUS";
	}
	
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
	    super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Marking the loader cancelled and cancelling the expander lets the worker thread see the
		// cancel mid-task. The intent is still passed to super, so it is queued too, and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionCancel().equals(action)) {
				cancelRequested = true;
				
				// Interrupt the appropriate task
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Stop any loading or expanding that is still in progress, unless the
	 * playlist is being saved.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isStarted() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null &&
			(playlistExpander.isStarted() || playlistExpander.isRunning()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionLoad().equals(action)) {
				// Set status to loading
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraFileName());
				// Without the extra, the 24-hour default applies. createLoadIntent passes 0, which
				// skips the age check.
				final long maxAgeMillis = intent.getLongExtra(getExtraMaxAgeMilliSecs(), MAX_AGE_MILLIS_DEFAULT);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading, so a cancel during the load reports CANCELLED_LOADING
				// even if a playlist was read.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Notify if loaded so they can be expanded
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();

						broadcast	.setAction(getBroadcastPlaylistLoaded())
									.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// get this playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(getExtraFileName(), filename);
						
						broadcast.putExtra(getExtraPlaylistId(), playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Notify they were unable to load
					Intent broadcast = new Intent();

					// The status extra tells receivers why the load failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader stopped early.
					broadcast	.setAction(getBroadcastPlaylistNotLoaded())
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(getExtraStatus(), status.name())
								.putExtra(getExtraFileName(), filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else
			if (getActionExpand().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once so that later steps all use the same base even if setCurrentPlaylist
				// is called meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean saveAfterExpanding = false;
				String saveAfterExpandingFilename = null;
				String playlistId = basePlaylist != null ? basePlaylist.id : null;
							
				expand: if (basePlaylist != null) {
					// Expand a copy of the loaded playlist with the tracks
					// from the resource arrays named in the intent
					final Resources res = getResources();
					// Each array id defaults to 0 when absent. All four are passed to
					// getStringArray below.
					final int filesId = intent.getIntExtra(getExtraFilesResId(), 0);
					final int titlesId = intent.getIntExtra(getExtraTitlesResId(), 0);
					final int descriptionsId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
					final int trackTypesId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					saveAfterExpandingFilename = intent.getStringExtra(getExtraFileName());
					// Saving needs the flag set and a non-empty name. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveAfterExpandingFilename)
							&& intent.getBooleanExtra(getExtraSaveAfterExpanding(), false)) {
						saveAfterExpanding = true;
					}

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					}

					if (basePlaylist != null) {
						if (res == null) break expand;

						// The settings of the existing playlist are reused
						playlistExpander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);
						
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);

							// Copy of the data from the existing playlist, minus the tracks
							playlistExpander.shuffleMode = basePlaylist.shuffleMode;
							playlistExpander.repeatMode = basePlaylist.repeatMode;
							playlistExpander.trackIndex = basePlaylist.trackIndex;
							playlistExpander.trackPosition = basePlaylist.trackPosition;
							
							// Add from intent
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If expanding was canceled at any point, just finish with no result
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which currentPlaylist also
					// becomes below.
					AudioService.onPlaylistExpanded(playlist);

					// Notify if expanded so it can be updated
					if (playlist != null) {
						// Notify receivers that the playlist has been expanded
						Intent broadcast = new Intent();

						broadcast	.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED")
									.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before the broadcast so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(getExtraPlaylistId(), playlist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					// Runs after the expanded broadcast, so receivers hear of the expansion even
					// if the save then fails.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveAfterExpandingFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else
			if (getActionSave().equals(action)) {
				// savePlaylist sets SAVING again on valid input. On invalid input the status ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(getExtraFileName());
				// Save it
				savePlaylist(currentPlaylist, filename);
				return;
			} else
			if (getActionCancel().equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}	
}
