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
 * Handles LOAD, EXPAND and SAVE intents in turn on a worker thread, reports results through local
 * broadcasts, and persists a status code for other components.
 */
public class Audio575700_PlaylistManager extends IntentService
{
    // The current playlist - from load, save, or expanding the files.
    private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager";
	/**
	 * The L suffixes keep the product in long arithmetic: 1000 * 3600 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600L * 24L; // 24 hours.

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel a running job.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcaster;
	 
	public Audio575700_PlaylistManager() {
		super("Audio575700_PlaylistManager");		
	}
	
	/**
     * Convenience method for creating an intent to load a playlist.
     * 
     * @param context Context
     * @param filename Playlist filename.
     * @return intent for the LOAD action.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
    	final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio575700_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because only positive
        // limits are tested. The 24 hour default applies only when this extra is absent.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus statusCode = null;
        	try
	        {
        		final long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (loader.isCancelled() || loader.hasFailed())
	            {
	                // Cancelled or failed: nothing to return. The caller marks a cancel
	                // CANCELLED_LOADING.
	                statusCode = PlaylistStatus.ERROR_LOADING;
	            }
	            else
	            {
                    // Too old?
                    final long ageMillis = now - loader.timestamp;
                    // A negative age means the saved timestamp is ahead of the clock, and it
                    // counts as stale too. Example: with the 24 hour default, a file saved 25
                    // hours ago has age 90,000,000 ms, which exceeds 86,400,000, giving STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        statusCode = PlaylistStatus.STALE;
                    }
                    else
                    {
	                    playlist = loader.toPlaylist(this);
	
	                    updateStatus(PlaylistStatus.FRESH);
	    	            
	    	            // Push the loaded playlist into AudioService.
	    	            AudioService.onPlaylistLoaded(playlist);    	            
                    }
	            }	            
	        }	            
	        catch (FileNotFoundException e)
	        {
	            statusCode = PlaylistStatus.NOT_FOUND;
	        }
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	        	statusCode = PlaylistStatus.ERROR_LOADING;	        
	        }
        	// Stays null on success, where FRESH is already written.
        	if (statusCode != null)
        	{
        		updateStatus(statusCode);
        	}
        }
        return playlist;
    }
    
	/**
	 * Returns the current status of the playlist handling - this is an indication of what is happening 
	 * at a high level.
	 * 
	 * @param context ContextWrapper from which to retrieve persisted status information.
	 * @return PlaylistStatus enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
    {
		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;

		// Status lives in SharedPreferences so static callers with no handle on the running
		// service can still query it.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws on a name that is not a constant. Stored values come only from
				// updateStatus writing name(), so they round-trip.
				statusCode = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusCode;
    } 
	
	/**
	 * Return a string which prefixes each intent action name.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(final Playlist playlist)
    {
		currentPlaylist = playlist;
    }

    /**
     * Save a playlist.
     * 
     * @param playlist the playlist to be saved.
     * @param filename filename where playlist will be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	// An empty or null filename never reaches the loader, and the error broadcast then carries
    	// no filename extra when it is null.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);    		
    	}
    	else
    	{
	        updateStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
		        try
		        {
		            loader.save(this, filename);
		            
		            // Saved.
		            updateStatus(PlaylistStatus.SAVED);
		            final Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		            localBroadcaster.sendBroadcast(broadcastIntent);
		            
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		            updateStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
	        }
    	}    
    }
	
    /**
     * Update the status code persisted for this class.
     * 
     * @param statusCode enum containing the new status.
     */
    private void updateStatus(final PlaylistStatus statusCode)
    {
    	status = statusCode;
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
    		{
    			edit.putString("STATUS", statusCode.name());
    			// commit() writes synchronously, so readStatus in other components sees the new
    			// value before any broadcast that follows.
    			edit.commit();
    		}
    	}
    }    

	/**
     * Broadcast an intent with an error notification.
     * 
     * @param filename name of the playlist file being saved/loaded.
     * @param playlistId id of the playlist being expanded.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call updateStatus before this to send the matching
		// code.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
        {
    		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null)
        {
    		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }        
    	localBroadcaster.sendBroadcast(broadcastIntent);    	
    }
    
    /**
     * Returns a reference to the current playlist.
     * 
     * @return Playlist instance, if one is currently active, otherwise null.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
	 * Indicate whether playlist expansion is currently in progress.
	 * 
	 * @param context ContextWrapper from which to retrieve persisted status information.
	 * @return true if expanding.
	 */
	static boolean isExpanding(final ContextWrapper context)
    {
		boolean bRet = false;
		final PlaylistStatus code = readStatus(context);
		if (code == PlaylistStatus.EXPANDING)
		{
			bRet = true;
		}
		return bRet; 
    }
	
	/**
	 * Indicate whether playlist loading or expansion is currently in progress.
	 * 
	 * @param context ContextWrapper from which to retrieve persisted status information.
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
		boolean bRet = false;
		final PlaylistStatus code = readStatus(context);
		if (code == PlaylistStatus.LOADING || code == PlaylistStatus.EXPANDING)
		{
			bRet = true;
		}
		return bRet; 
    }
	
	/**
	 * Indicate whether playlist saving or expansion is currently in progress.
	 * 
	 * @param context ContextWrapper from which to retrieve persisted status information.
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
    {
		boolean bRet = false;
		final PlaylistStatus code = readStatus(context);
		if (code == PlaylistStatus.SAVING || code == PlaylistStatus.EXPANDING)
		{
			bRet = true;
		}
		return bRet; 
    }
    
	@Override
	public void onCreate()
    {
	    super.onCreate();
	
	    // Instantiate the Local Broadcast manager.
	    localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only loads and expansions are cancelled on
        // destroy.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
        	// Don't cancel a save in progress.
	        if (loader.isStarted() || loader.isRunning())
	        {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        if (expander != null)
        {
            if (expander.isStarted() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			// Interpret the incoming Intent and do what is requested.
			// These actions are custom defined, so only one of those listed here will
			// be selected.
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);					
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Don't broadcast if cancelled.
					if (cancelled  || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
				            final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The shared playlist is replaced only after a load that succeeded and
				            // was not cancelled.
				            currentPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				    		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);				            
				            localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
			            final Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// On the not-loaded path this is NOT_FOUND, STALE, ERROR_LOADING, or
			    		// LOADING when the loader was cancelled or failed.
			    		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
			    		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			            localBroadcaster.sendBroadcast(broadcastIntent);						
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);	
				
				// We take the most recent single file ID as being the base for the expanded playlist.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					String srcPlaylistId = basePlaylist.id;
					
					// Get string arrays specifying file names, associated descriptions, and type of tracks..
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving may still be requested.
					// savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(saveFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							this.expander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);
							if (this.expander != null)
							{
								// Create a playlist builder, and expand our one track into a full playlist,
								// then push that playlist into AudioService, and cache in memory here,
								// and persist it if requested.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carries the playback position and modes into the expanded
								// playlist so expanding does not reset playback.
								this.expander.trackIndex = basePlaylist.trackIndex;
								this.expander.trackPosition = basePlaylist.trackPosition;
								this.expander.repeatMode = basePlaylist.repeatMode;
								this.expander.shuffleMode = basePlaylist.shuffleMode;
								expandedPlaylist = this.expander	
										.addTracks(files, titles, descriptions, trackTypes)							
										.build();
							}
						}
					}
					// Don't broadcast if cancelled.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);					
			            
			            AudioService.onPlaylistExpanded(expandedPlaylist);				
						
						if (expandedPlaylist != null)
						{
				            final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = expandedPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);				            
				            localBroadcaster.sendBroadcast(broadcastIntent);							
						}

						// Save the expanded playlist if requested.
						if (saveAfterExpanding)
						{						
							savePlaylist(expandedPlaylist, saveFilename);
						}				
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);					
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				updateStatus(PlaylistStatus.SAVING);	
		        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		        savePlaylist(currentPlaylist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand().
				
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        // IntentService runs onHandleIntent on one worker thread, one intent at a time, so a
	        // CANCEL queued there would only run after the job it should stop. onStartCommand runs
	        // at once on the main thread, so cancellation is applied here and the queued copy is
	        // ignored later.
	        if ((ACTION_PREFIX + "action.CANCEL").equals(action))
	        {
	            // Once set, nothing in this class clears it, so later LOAD or EXPAND intents
	            // handled by this same instance take their cancelled branches.
	            cancelled = true;
	            if (loader != null)
	            {
		            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (this.expander != null)
	            {
		            this.expander.cancel();
	            }
	            stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
