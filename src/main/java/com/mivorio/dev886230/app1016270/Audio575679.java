/*
 * Runs a playlist screen for a fixed set of tracks listed in resource arrays, with play, pause,
 * seek, shuffle and repeat controls and a per-track context menu. Playback runs in AudioService
 * and cached downloads in AudioCacheService; this activity binds both in onStart, unbinds them in
 * onStop, and gets their state back through local broadcasts that three receivers turn into UI
 * updates. When the playlist is expandable, Audio575679_PlaylistManager loads, expands and saves
 * it, and its broadcasts swap the new list into the adapter and the service. Shuffle and repeat
 * modes live in a named preferences file, while the list scroll position and player state go to
 * the activity's own preferences. Setting a track as ringtone, notification or alarm goes through
 * the write-settings screen and then the storage permission before SetRingtoneService is started.
 */
package com.mivorio.dev886230.app1016270;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also PlaylistAdapter's
 * listener, so row taps arrive in onItemSelected and row long-presses build their menu in
 * onCreateItemContextMenu.
 */
public class Audio575679 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" tag and the class
     * names from getParentClassNamesArray.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * These views are looked up lazily by the small setter methods and then cached. onStop and
     * playTrack set titleView back to null, and refreshControls treats a null titleView as a
     * reason to fetch the now-playing text from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls panel; it
     * stays 0 until a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * -1 means not yet resolved. onCreate replaces it with the label resource id, which is 0 when
     * the label is not a resource; AppInfo.getName then loads the label from the package manager
     * instead.
     */
    int appNameId = -1;

    private RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All three receivers are registered on this manager, so they only hear broadcasts sent
     * through LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Remember which ringtone type (request codes 1 to 3) and which playlist position a permission
     * round-trip is for. -1 in either means nothing is pending, and onActivityResult only resumes
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Inflated by onCreateDialog for dialog 2 and searched again in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written to the saved state and read back in onCreate, so a
     * recreated dialog 2 shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoExtra;
    String infoDescription;

    private Playlist playlist;
    /**
     * Created each time the cache service connects and cancelled in onStop; its loop checks
     * isCancelled once per track.
     */
    private CacheSyncTask cacheTask;
    /**
     * The item whose track info is being fetched; it is saved as "GettingTrackInfo", and a
     * non-null value after recreation counts as restored state in onCreate.
     */
    AudioItem pendingItem;
    InfoLoadTask infoTask;
    /**
     * isNewHtml compares a candidate against this value; a stream URI equal to it skips the
     * metadata fetch and shows empty stream info.
     */
    volatile String lastBadHtml;
    private CacheController cacheController;

    /**
     * When true, the service connection and setupAdapter start track 0 and then clear it; onCreate
     * always starts it as false.
     */
    private boolean refreshOnResume;
    /**
     * Becomes true while the activity hands over its non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private boolean progressPending;
    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * tell a placeholder apart from a real title.
     */
    private String statusText;

    /**
     * True from bindService until the connection is cleaned up in onStop; it keeps onStart from
     * binding twice while a connection is still pending.
     */
    private boolean serviceBinding;
    private boolean playlistExpandable;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, and onStart uses null to decide whether to register again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast instance is reused, so a new mode message replaces the text of a toast still on
     * screen instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * Both start with the same literal color; applyToolbarColors replaces them from the toolbar
     * theme or from the title color.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int dimmedIconColor = 0xDFFFFFFF;

    /**
     * Keys in the activity's own preferences, written by savePlaybackState; LAST_PLAYED_LIST_INDEX
     * is read back by setupAdapter to restore the scroll position.
     */
    private final static String PLAYBACK_STATE = "playerState";
    private final static String LAST_PLAYED_LIST_INDEX = "listIndex";
    private final static String CURRENT_TRACK = "currentTrack";

    /**
     * refreshControls looks the seek bar up again on every call; onStop sets it to null, which
     * also ends the progress loop on its next run.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * The service objects come out of the ServiceBinder's reference in the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the context menu entries and the share action; all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog is meant to be shown. Dialog buttons and cancel clear it,
     * and it is saved as "ShowingTrackInfo".
     */
    boolean trackInfoReady;

    /**
     * Toggled by each blinker run; it decides whether the next run shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so showTrackInfo can post dialog work from the info tasks'
     * callbacks onto this handler's thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio575679_activity_title);

        // The controls layout sits behind a stub. NO_ID keeps the inflated root's own id instead
        // of giving it the stub's id.
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View stubView = controlsStub.inflate();
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control present in the layout is wired to onClick; missing ones are skipped without
        // error.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Unlike the buttons, the recycler is not null-checked, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appNameId as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // True when the info dialog was showing or an info fetch was running before recreation.
        // The playlist load below then gets a maximum age of 0 instead of one day.
        boolean restoredState;
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoReady = restoredState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredState = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoExtra = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen right away, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A track index to play once the service is available; -1 means none, and the service
            // connection or setupAdapter clears it after use.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        refreshOnResume = false;

        // While the manager is already loading, this screen waits for its broadcast instead of
        // starting a second load. Otherwise an expandable playlist is loaded through the manager,
        // and any other playlist is built in memory from the resource arrays.
        if (!Audio575679_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio575679_track_types, R.array.Audio575679_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked example: on a fresh start the load accepts a stored playlist up to
                // 86,400,000 ms old; after recreation with the info dialog open it passes 0.
                startPlaylistLoad(!trackInfoReady && !restoredState ? PLAYLIST_EXPIRY_MILLISECS : 0);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key is given to the empty playlist that expandPlaylist hands to the
                // manager.
                builder.key = "Audio575679/playlist_1016270_886230_575679";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio575679_track_files,
                        R.array.Audio575679_track_titles, R.array.Audio575679_track_descriptions,
                        R.array.Audio575679_track_types);
                trackBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                // Modes come from the preference file, so the built playlist starts with whatever
                // the user chose last.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start are these derived again; after recreation the saved values
                // from above stay.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio575679_track_types, R.array.Audio575679_track_files);
            }
            // Shows the refresh progress at once if the manager is in the middle of an expansion
            // started earlier.
            if (Audio575679_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        // AdLoader returns at once for a null container and hides it when the banner helper adds
        // nothing.
        AdLoader.loadContentAd(this, layout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady applies the real title
        // color later.
        applyToolbarColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource and feed the parent checks of
        // MivorioActivity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds the services and registers the receivers that onStop releases, so the two methods must
     * stay in step. refreshControls runs at the end, usually before the audio service has
     * connected, and shows the disconnected state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev886230.app1016270.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is also set on the service after every playlist handoff in this class.
            startIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a flag check; onStop unbinds it without a check as well, so
        // each start must be paired with one stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The five service actions handled by AudioServiceReceiver; TRACK_CHANGED is listened
            // for but the receiver takes no action on it.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1016270.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
        }
        if (playlistManagerReceiver == null) {
            // Action names come from the manager's getters, plus its prefix followed by
            // "broadcast.ERROR" for failures.
            IntentFilter intentFilter = new IntentFilter(Audio575679_PlaylistManager.getBroadcastPlaylistLoaded());
            intentFilter.addAction(Audio575679_PlaylistManager.getBroadcastPlaylistNotLoaded());
            intentFilter.addAction(Audio575679_PlaylistManager.getBroadcastPlaylistSaved());
            intentFilter.addAction(Audio575679_PlaylistManager.getBroadcastPlaylistExpanded());
            intentFilter.addAction(Audio575679_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        refreshControls();
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled before the activity goes away.
        if (infoTask != null) {
            // drop the running fetch so it no longer refers to this activity
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The paused time's blinking would go on posting for a screen that is gone.
        blinker.stop();

        // With the reference gone, progressRunnable returns at its first check if it is still
        // posted.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding, so two writes of the
        // playlist file never overlap from here.
        if (playlistExpandable && !Audio575679_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Releases the binding made on every onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // Unbinds an established or pending connection and resets serviceBinding, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are set to null after removal so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views force fresh lookups, and the null seek bar ends the progress loop.
        titleView = null;
        seekBar = null;
        // Clears the refresh progress and the pending flag, so a stopped screen shows no spinner
        // when it comes back.
        hideRefreshMenuItem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so scroll position, player state and current index are stored even
        // when the activity is later destroyed without onStop.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs when a stopped activity comes back. For an expandable playlist the manager's stored
     * status decides the next step: EXPANDED starts a new expansion, SAVED reloads with the
     * one-day age limit, and any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;
            AdLoader.reset();
            status = Audio575679_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_EXPIRY_MILLISECS);
            }
        }
    }

    /**
     * Stores the first fully visible row and the playlist's player state and index. Worked
     * example: with rows 3 to 9 fully visible, 3 is stored and setupAdapter later scrolls back to
     * row 3. With no fully visible row, NO_POSITION becomes 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LAST_PLAYED_LIST_INDEX, currentPosition);
                    if (playlist != null) {
                        editor.putString(PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is written only while the dialog is showing and inflated; otherwise
        // onCreate reads the default 0.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoShoutcast", infoExtra);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated through a retained instance; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Adopts the service's playlist when it is the same one, so the list shows the service's
     * current index and state; gives the service this playlist when it has none or an empty one;
     * and leaves a service that is on another non-empty playlist alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The binder carries a reference to the service; the cast assumes AudioService returns
            // a ServiceBinder.
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;

            refreshControls();
            // Checked before the playlist handoff below, so on a first connect to an empty service
            // this is false and nothing blinks.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Auto-resume is switched off each time this screen takes the service
                        // over.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // The intent's track wins over refreshOnResume. Both are cleared after one use so
                // a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * Opens the shared cache file, merges this screen's own file into it, and only then starts
     * CacheSyncTask, so the task's lookups run against the cache as opened and merged here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio575679_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this reference instead of an
            // outer-class link.
            cacheTask.activity = Audio575679.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Nothing else in this class changes when the cache service goes away;
            // audioCacheService keeps its reference.
            cacheController = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so a paused track shows a
     * blinking time; Blinker decides when runs happen.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once per second and posts itself again only while
     * the service reports playing, so the loop ends by itself on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // still playing
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Rebuilds the transport area from the service. With this playlist loaded it enables the seek
     * bar, and once the player is prepared it sets the maximum to the duration, updates both time
     * labels and starts the progress loop if playing. Otherwise everything resets to zero and "no
     * track", and the list is redrawn.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int currentTime = -1;
                    int totalTime = -1;
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when there is no cached view, no
                    // status text, or the no-track placeholder, so an error text set by a
                    // broadcast stays visible.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(formatTime(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTime = audioService.getDuration();
                    // Worked example: a duration of -1 shows "0:00"; any other value goes through
                    // TimeFormatter.
                    setTotalTimeText(totalTime != -1 ? formatTime(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh, so only one is ever
                // attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek; calls to setProgress from the progress loop and
                        // the broadcasts arrive with fromUser false and never seek back.
                        if (fromUser && audioService != null) {
                            // The label follows the drag even when the service is on another
                            // playlist, but seeking happens only for this one.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button appears only when the service is playing and this playlist is
                // loaded.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Commands reach the service through startService intents whose actions come from the
     * service's own getters, not through direct calls. Prev and next act on the service when it
     * has this playlist; otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play command, so play always starts
                // this screen's list at its current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent commandIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                commandIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                commandIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);

                startService(commandIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent commandIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(commandIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent commandIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(commandIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent commandIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(commandIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent commandIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(commandIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap always lands on one of the
            // two modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the selection, then plays only when the adapter yields an item at that position and
     * the service exists. If the service is not bound, the play intent also serves as the bind
     * intent and the connection callback refreshes later; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent commandIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            commandIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX",
                    position);
            startService(commandIntent);
            // Forces refreshControls to take the title from the service instead of the previous
            // track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(commandIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
     * stored row. With the service present it handles a pending auto-play: the requested track, or
     * track 0 when refreshOnResume is set, starts only if the service is stopped, or paused on a
     * different playlist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio575679));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LAST_PLAYED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !isCurrentPlaylist). Worked
                // example: paused on this same playlist, nothing restarts, but autoPlayTrack is
                // still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a request the method returns here, leaving refreshOnResume as it is.
                if (!refreshOnResume) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            refreshOnResume = false;
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts, whether or not anything
     * is sounding; callers add isPlaying or a state check when they need it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even if the view cannot be found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both stopping and making the label visible depend on currentTimeView having been looked up;
     * before that the call changes nothing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and state when it matches.
    private void syncServicePlaylist(Playlist loaded) {
        // Callers set playlist to loaded before calling, so the match checks below compare the
        // service's playlist with the newly loaded one. A service with no playlist simply receives
        // loaded.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.dumpState();
                if (!servicePlaylist.matches(playlist)) {
                    // A service on an unrelated playlist keeps it; loaded is not handed over.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is reused when it still points at the service's current
                    // item. Otherwise the current item is searched in loaded, first as an item and
                    // then by URI. Worked example: index -1 with the current item's URI at
                    // position 7 of loaded gives 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, such as -1, leaves loaded's own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's state is copied whenever it has a playlist, so the list rows
                // reflect playing or paused right after a reload.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty names and an unbound cache service all count as missing; otherwise the service
     * maps the name to a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Ignores every broadcast while the service is on another playlist, so a different screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev886230.app1016270.extra.STATE");
                intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState constant
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing already shows the pause button and a zeroed position, before audio
                // starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stopped track clears the title, but the no-track placeholder is kept.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // A full refresh reads duration and position and starts the progress loop.
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Redraws the list after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev886230.app1016270.extra.NOW_PLAYING_TEXT");
                // Worked example: null or empty text shows no_track; non-empty text while the
                // service is stopped and a real title is showing becomes "", matching the Stopped
                // branch above.
                boolean noTextYet = nowPlayingText == null
                        || nowPlayingText.length() == 0;
                if (noTextYet) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev886230.app1016270.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("com.mivorio.dev886230.app1016270.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * -1 means no track was requested by the starting intent.
     */
    private int autoPlayTrack = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks each playlist track against the cache on a background thread and returns whether any
     * cache entry changed. Entries marked downloaded lose the mark when their file is gone, and
     * DOWNLOADED states are settled one way or the other. With the audio service bound it also
     * starts queued downloads, stops stale playing marks and writes the current track's live
     * state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio575679 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once, so a change during the run takes effect only on the
                // next sync.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist the current item is an empty item, so no track is
                    // treated as current below.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    for (int position = 0; position < totalTracks; ++position) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem
                                    .isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cItem = activity.audioCacheService
                                        .getItem(uri);
                                if (cItem.downloaded) {
                                    // With caching off, the file counts as missing, so every
                                    // downloaded mark is cleared.
                                    boolean diskFileExists = cachingEnabled && activity.cachedFileExists(cItem.path);
                                    if (!diskFileExists) {
                                        activity.audioCacheService.setDownloaded(uri,
                                                false);
                                        modified = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean diskFileExists = cachingEnabled && activity.cachedFileExists(cItem.path);
                                    if (diskFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the track is cacheable and not a live stream.
                                if (queueingEnabled && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING
                                        || cacheItemState == CacheItem.CacheItemState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheItemState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state is taken from the service: streaming or
                            // local playing, or paused; a stopped service leaves the mark
                            // untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheItemState updatedState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        updatedState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        updatedState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    updatedState = CacheItem.CacheItemState.PAUSED;
                                }
                                if (updatedState != null) {
                                    activity.audioCacheService.setStatus(uri,
                                            updatedState);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int totalTracks = activity.playlist.size();
                    for (int position = 0; position < totalTracks; ++position) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cItem = activity.audioCacheService
                                        .getItem(uri);
                                if (cItem.downloaded) {
                                    boolean diskFileExists = cachingEnabled && activity.cachedFileExists(cItem.path);
                                    if (!diskFileExists) {
                                        activity.audioCacheService.setDownloaded(uri,
                                                false);
                                        modified = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean diskFileExists = cachingEnabled && activity.cachedFileExists(cItem.path);
                                    if (!diskFileExists) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean modified = ((Boolean) result).booleanValue();
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loaded and expanded playlists replace this screen's playlist while keeping the user's
     * current shuffle and repeat modes. The service is resynced, and a service that was on this
     * playlist, or had none, is handed the new one. A failed load falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio575679_PlaylistManager.getBroadcastPlaylistLoaded().equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // made against the new list.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio575679_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    // The loaded list is written back with the modes applied above.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (Audio575679_PlaylistManager.getBroadcastPlaylistNotLoaded().equals(action)) {
                // A load that produced nothing triggers a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if (Audio575679_PlaylistManager.getBroadcastPlaylistExpanded().equals(action)) {
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio575679_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshMenuItem();
            } else if (!Audio575679_PlaylistManager.getBroadcastPlaylistSaved().equals(action)
                    && (Audio575679_PlaylistManager.getActionPrefix() + "broadcast.ERROR").equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // otherwise; only ERROR_EXPANDING changes the UI, by hiding the progress.
                String error = intent.getStringExtra(Audio575679_PlaylistManager.getExtraStatus());
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenuItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have labels; callers in this class pass only those, and
     * any other value throws.
     */
    private String getTypeLabel(int type) {
        int label;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            label = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * Worked example: a null URI gives false, so a live stream without a URI shows empty stream
     * info instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Kept apart from the permission codes 1 to 3, so onActivityResult can tell the settings
     * screen's return from the other requests.
     */
    private static final int REQUEST_CODE_SET_DEFAULT_RINGTONE = 50;

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request and asks whether to open the system write-settings screen for
     * this package. The result comes back to onActivityResult with code 50, which continues to the
     * storage step; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev886230.app1016270"));
                            startActivityForResult(permissionIntent, REQUEST_CODE_SET_DEFAULT_RINGTONE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // permission not granted, forget the pending request
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons; the which value tells them apart.
     */
    private void showPermissionDialog(final String explainer, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explainer)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * These codes also select the ringtone type when a grant or an existing permission continues
     * the flow.
     */
    private static final int RING_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * Records the pending request first, because the rationale dialog and
     * onRequestPermissionsResult both read it back later. Without the storage permission it asks
     * for it, through the rationale dialog when the system says to show one. With the permission
     * already granted it sets the ringtone right away and clears the pending values.
     */
    private void requestStoragePermissionForSave(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio575679.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // permission not granted, forget the pending request
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
            case RING_PERMISSION_REQUEST_CODE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Also true when no TelephonyManager is available; only a device that reports no phone radio
     * counts as lacking telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's key and current modes,
     * then sends the resource array ids to expand from. The save-after-expanding flag makes the
     * manager write the result to the same file that startPlaylistLoad reads. The application
     * context keeps the intent free of this activity.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent(
                Audio575679_PlaylistManager.getActionExpand(), null,
                getApplicationContext(), Audio575679_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio575679/playlist_1016270_886230_575679";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio575679_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra(Audio575679_PlaylistManager.getExtraFilesResId(),
                R.array.Audio575679_track_files);
        startIntent.putExtra(Audio575679_PlaylistManager.getExtraTitlesResId(),
                R.array.Audio575679_track_titles);
        startIntent.putExtra(Audio575679_PlaylistManager.getExtraDescriptionsResId(),
                R.array.Audio575679_track_descriptions);
        startIntent.putExtra(Audio575679_PlaylistManager.getExtraTrackTypesResId(),
                R.array.Audio575679_track_types);
        startIntent.putExtra(Audio575679_PlaylistManager.getExtraFileName(), "Audio575679_playlist.json");
        startIntent.putExtra(
                Audio575679_PlaylistManager.getExtraSaveAfterExpanding(),
                true);
        startService(startIntent);
        // The spinner stays until an expanded or expansion-error broadcast hides it.
        showRefreshMenuItem();
    }

    /**
     * The playlist goes through setCurrentPlaylist, not the intent, and is stored before the service
     * is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                Audio575679_PlaylistManager.getActionSave(), null, this,
                Audio575679_PlaylistManager.class);
        saveIntent.putExtra(Audio575679_PlaylistManager.getExtraFileName(), "Audio575679_playlist.json");
        Audio575679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before being widened to
     * long.
     */
    private static final long PLAYLIST_EXPIRY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The manager receives the file name and a maximum age; its reply arrives as a loaded or
     * not-loaded broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent(
                Audio575679_PlaylistManager.getActionLoad(), null,
                this, Audio575679_PlaylistManager.class);
        loadIntent.putExtra(Audio575679_PlaylistManager.getExtraFileName(), "Audio575679_playlist.json");
        loadIntent
                .putExtra(
                        Audio575679_PlaylistManager.getExtraMaxAgeMilliSecs(),
                        maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Checks run in this order, each ending with a toast: storage mounted, a playlist present, a
     * valid position, not a live stream, and telephony for a ringtone. Only then is
     * SetRingtoneService given the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int contextItem, int type) {
        String storageState = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!storageAvailable) {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));

            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(contextItem) ? playlist.getItem(contextItem)
                : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String toastMsg = getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(type));

            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            return;
        } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent setRingtoneIntent = new Intent(this,
                SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(setRingtoneIntent);
    }

    /**
     * The settings screen's result code is not used; canWriteSettings decides. With both pending
     * values set it continues to the storage permission, and without the grant it clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_SET_DEFAULT_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        requestStoragePermissionForSave(pendingRequestCode, pendingRequestArg);
                        break;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A grant resumes the ringtone for the stored position. An empty result array, as on a
     * cancelled request, counts as a denial. The pending values are cleared after every result,
     * including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RING_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Loads the content ad again into the same container once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means there is no swatch; the panel keeps its background and only the icon colors
        // change.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlPanel = findViewById(R.id.music_controls);
            if (controlPanel != null) controlPanel.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(titleColor);
    }

    private void applyToolbarColors(final int titleColor) {
        // -1 means: take the color from the toolbar theme
        if (titleColor == -1) {
            // A theme attribute that resolves to 0 leaves the previous default color in place.
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultIconColor = titleColor;
        }
        // Shuffle and repeat icons use dimmedIconColor, the theme's secondary colour with
        // defaultIconColor as fallback; all other controls use defaultIconColor.
        dimmedIconColor = defaultIconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimmedIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
        }
        ImageView btn = findViewById(R.id.play);
        if (btn != null) btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.pause);
        if (btn != null) btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(defaultIconColor);
        }
        final TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultIconColor);
        }
        btn = findViewById(R.id.prev);
        if (btn != null) btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.next);
        if (btn != null) btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultIconColor);
        }
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, StreamStatus metadata) {
        String trackStats;
        // The empty status is compared by reference, so only that exact instance counts as having
        // no stream data.
        if (metadata != null && metadata != StreamStatus.empty()) {
            String newl = System.getProperty("line.separator");
            // Worked example: with a stream title the dialog title becomes the item title, two
            // line separators, then the stream title; without one it is just the item title.
            infoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + newl + newl + metadata.getStreamTitle() : item.title;
            // Stats are five lines joined by the platform line separator: online or offline from
            // status, current and unique listeners, peak, max and bitrate.
            trackStats = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            trackStats = "";
        }
        infoExtra = trackStats;
        // Artist, album and genre are reset so values from an earlier track never show; the tag listener
        // fills them afterwards for non-stream items.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoDescription = item.description;
    }

    /**
     * Clears the running task and pending item at once, then on the handler's thread removes the
     * progress dialog, fills the fields, resets the scroll and opens dialog 2, whose views
     * onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
     * turned on. The service's list is shuffled separately only when there is no own playlist or
     * contentEquals reports different contents. The mode is then stored in the preference file and
     * shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.contentEquals(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential and unknown modes show the shuffle drawable in the dimmed colour. SHUFFLE
     * switches to the default colour without changing the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static final String PREF_FILE = "com.mivorio.dev886230.app1016270.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The service, the local playlist, the icon and the stored preference are all updated, so
     * getRepeatMode reads the new value on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in the dimmed color; ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain one, both in the default color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the menu built, the spinner replaces the refresh action; before that only
     * progressPending is set, and onCreateOptionsMenu applies it.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        } else {
            // start once the refresh action exists
            progressPending = true;
        }
    }

    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * The stored name wins, with SEQUENTIAL as its default. The fallbacks to the playlist, the
     * service and SEQUENTIAL run only when no preferences object is returned. valueOf throws for a
     * stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String model = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(model);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String model = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(model);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named file shared by every instance, separate from the per-activity preferences used by
     * savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrack.
     */
    @Override
    public void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chooses the action and the item id carries the playlist position, which
     * onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // context menu track info has groupId 6
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only with telephony, the same check setRingtoneFromItem makes
            // before starting the service.
            if (ringtoneEnabled && hasTelephony()) {
                // ringtone has groupId 1
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // notification has groupId 2
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // alarm has groupId 3
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // share has groupId 4
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action; -1 and unknown groups go
     * to the superclass. Groups 1 to 3 need write-settings access first and the storage permission
     * second.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextItem = item.getItemId();

        if (contextItem != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(RING_PERMISSION_REQUEST_CODE, contextItem);
                    } else {
                        requestWriteSettingsPermission(RING_PERMISSION_REQUEST_CODE, contextItem);
                    }
                }
                break;
            case 2:
                // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(NOTIFICATION_PERMISSION_REQUEST_CODE, contextItem);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, contextItem);
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(ALARM_PERMISSION_REQUEST_CODE, contextItem);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, contextItem);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The progress dialog is shown first; onPrepareDialog for dialog 3 reads
                        // pendingItem and starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                // share
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                // Falls back to naming the app when the description text is empty.
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 11:
                // download and play when cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator values are used as request codes for the play and
                        // load PendingIntents.
                        int requestCode = IdGenerator.next();
                        Playlist oldPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", contextItem);
                        playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                        if (oldPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_ID", oldPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_MANAGER_PREFIX", Audio575679_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio575679_PlaylistManager.createLoadIntent(this, "Audio575679_playlist.json");
                        // The playlist load intent travels inside the play intent so the service
                        // can reload this playlist when the download finishes.
                        playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returning true marks the item as handled even though nothing was
                            // started.
                            return true;
                        }
                        // The bound cache service gets the autoplay intent directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY and the same PendingIntent is sent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev886230.app1016270.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev886230.app1016270.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: {
                // queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Queues without autoplay, directly or through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
            } break;
            case 13: {
                // top queue
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
            case 14:
            case 15: {
                // play
                playTrack(contextItem);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } break;
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } break;
            case 18: {
                // reset
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the current track the player seeks to 0 as well; for other tracks only
                    // the stored cache progress is reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(contextItem),
                                    0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(contextItem),
                                0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null) {
                        // Deletes the cached copy, directly or through a DELETE intent to the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev886230.app1016270.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev886230.app1016270.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Worked example: title "Song", album "Live", artist "Band", no year gives "Song (Live,
     * Band)", then the URI after a space if it is shareable. Without a title the URI alone is
     * used. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String trackDesc = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackDesc = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDesc += " (";
                    if (hasAlbum) {
                        trackDesc += album;
                        if (hasArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDesc += artist;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackDesc.length() > 0) trackDesc += " ";
                    trackDesc += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackDesc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Null and empty messages show nothing; the shared toast is created once on first use.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio575679.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned as an action with its icon, or removed when disabled.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable playlists, and a spinner
        // requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; repeat
        // defaults to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Dialog 2 shows the track info. Closing or cancelling it clears trackInfoReady, so a
        // restore does not reopen it.
        case 2: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // This screen shows the genre where the shared layout has the year.
            ((TextView) this.trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int btnId) {
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            trackInfoReady = false;
                        }
                    })
                    .create();
        } break;
        // An indeterminate progress dialog; cancelling it cancels the running fetch, forgets the
        // pending item and removes the dialog so it is created again next time.
        case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
        } break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            // Fields are filled only while trackInfoReady is set and the view exists.
            if (!this.trackInfoReady || this.trackInfoView == null) {
                break;
            }
            // An empty or missing title shows track_has_no_title.
            TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = this.infoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
            View separatorView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueView = this.trackInfoView.findViewById(R.id.artist_text);
            // Each section hides its heading, separator line and value together when its text is
            // empty, and shows all three otherwise.
            if (this.infoArtist == null || this.infoArtist.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(this.infoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.album_heading);
            separatorView = this.trackInfoView.findViewById(R.id.album_line);
            valueView = this.trackInfoView.findViewById(R.id.album_text);
            if (this.infoAlbum == null || this.infoAlbum.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(this.infoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.year_heading);
            separatorView = this.trackInfoView.findViewById(R.id.year_line);
            valueView = this.trackInfoView.findViewById(R.id.year_text);
            if (this.infoGenre == null || this.infoGenre.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(this.infoGenre);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            separatorView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.infoExtra == null || this.infoExtra.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(this.infoExtra);
                    valueView.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.description_heading);
            separatorView = this.trackInfoView.findViewById(R.id.description_line);
            valueView = this.trackInfoView.findViewById(R.id.description_text);
            if (this.infoDescription == null || this.infoDescription.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if (valueView != null) {
                    valueView.setVisibility(View.GONE);
                }
                // Returns early without a description, so the scroll position is restored only
                // when the description section is shown.
                return;
            }
            if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
            }
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }
            if (valueView == null) {
                return;
            }
            valueView.setText(this.infoDescription);
            valueView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll runs after layout, when the restored offset can take
                // effect.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } break;
        case 3: {
            // Live streams fetch stream metadata unless the URI equals lastBadHtml. Assets are
            // read through a file descriptor, and other items are read from their URI. Each path
            // stores its task in infoTask so cancelling the progress dialog can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio575679LookupCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener tagListener = new Audio575679TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(tagListener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String aFolder = playlist.folder;
                        // Worked example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = aFolder != null && !"".equals(aFolder) ? aFolder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio575679FallbackRunnable(this, item));
                        }
                    }
                    return;
                }
                RemoteMetadataTask task = new RemoteMetadataTask(tagListener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, such as after a recreation that lost it, the error runnable
            // is posted instead.
            if (handler != null) {
                handler.post(new Audio575679ErrorRunnable(this));
            }
        } break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        if (menuId == R.id.share) {
            String text = "";
            // A prepared service supplies the now-playing text and the current item's shareable
            // URI, without checking which playlist it holds. Otherwise the selected track of this
            // playlist is described, and an empty result falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, audioTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selected = playlist.getCurrentItem();
                text = describeItem(selected);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);
            handled = true;
        } else if (menuId == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt by the expansion.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (menuId == R.id.shuffle_mode_off) {
            // Shuffle entries are not marked handled, so they also reach the superclass.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuId == R.id.repeat_mode_off) {
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (menuId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (menuId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (menuId == R.id.stop) {
            if (audioService != null) {
                Intent commandIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(commandIntent);
            }
            handled = true;
        } else if (menuId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
