/*
 * Runs a music-player screen. A RecyclerView lists a fixed set of tracks taken from resource
 * arrays. Transport buttons, a seek bar and shuffle and repeat controls drive a bound
 * AudioService, while a bound AudioCacheService keeps download and play state for each track. The
 * playlist is either built at once from the arrays or, when expandable, loaded or expanded by
 * Audio575700_PlaylistManager running as a service, which hands back its result through a static
 * current playlist plus a local broadcast. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so player and playlist broadcasts reach this screen only
 * between those calls. The playlist field is shared with the service: on connect or on a fresh
 * load the code either hands its list over or adopts the service's instance when isSamePlaylist
 * matches, and a row's context menu offers track info, sharing, caching and ringtone-style
 * actions.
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
 * Receives clicks from its own transport and mode buttons, and row selection and context-menu
 * creation callbacks from PlaylistAdapter, which is created with this activity as all three
 * listeners.
 */
public class Audio575700 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * -1 means the name id has not been looked up yet; onCreate fills it from AppInfo.getNameId,
     * and share text uses it to name the app when no track label is available.
     */
    int appNameId = -1;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * receive broadcasts sent through the same in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the localized screen title; several click handlers also call it alongside
        // getAnalyticsEventName.
        return getString(R.string.Audio575700_activity_title);
    }

    private static boolean enabledByDefault = true;
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Builds share text for one item. With a title and any of album, artist or year, it makes
     * "title (parts)". For example, title "Song", no album, artist "Band" and year "1999" gives
     * "Song (Band, 1999)". A shareable URI is then appended after a space. Without a title, the
     * URI alone is used, and a null item gives an empty label. The result is always wrapped in the
     * listening_to string, even when the label is empty.
     */
    private String buildTrackLabel(AudioItem currentTrack) {
        String trackLabel = "";
        if ((currentTrack != null) && (currentTrack.title != null) && (currentTrack.title.length() > 0)) {
            String album = currentTrack.album;
            String artist = currentTrack.artist;
            String year = currentTrack.year;
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            // Only the parts that are non-null and non-empty appear, always in the order album,
            // artist, year, separated by ", ".
            if (haveAlbum || haveArtist || haveYear) {
                String trackText = currentTrack.title + " (";
                if (haveAlbum) {
                    trackText += album;
                    if (haveArtist) {
                        trackText += (", " + artist);
                    }
                    if (haveYear) {
                        trackText += (", " + year);
                    }
                } else if (haveArtist) {
                    trackText += artist;
                    if (haveYear) {
                        trackText += (", " + year);
                    }
                } else if (haveYear) {
                    trackText += year;
                }
                trackText += ")";
                trackLabel = trackText;
            } else {
                // With a title but no album, artist or year, the bare title is used with no
                // parentheses.
                trackLabel = currentTrack.title;
            }
            // The separator is added only when text already precedes it, so the URI never starts
            // the label with a stray space.
            if (currentTrack.hasShareableUri()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += currentTrack.uri;
            }
        } else if ((currentTrack != null) && (currentTrack.uri != null) && (currentTrack.uri.length() > 0)) {
            trackLabel = currentTrack.uri;
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Holds the pending action across permission dialogs, the system permission callback and the
     * write-settings screen: 1 ringtone, 2 notification, 3 alarm; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that the pending action applies to; it is reset to -1 together with
     * pendingRequestCode on every completion or cancel path.
     */
    private int pendingTrackIndex = -1;

    /**
     * Stores the action and track first, so that later callbacks, which do not carry the track,
     * can finish it. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or asks at
     * once, passing the action code as the permission request code, and returns;
     * onRequestPermissionsResult then finishes the work. With the permission it maps code 1, 2 or
     * 3 to a RingtoneManager type and calls setAsMedia; any other code does nothing but clear the
     * pending state.
     */
    private void setAudioAs(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // See if we have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The OK button sends the permission request; Cancel, any other button and
                // back-press all clear the pending action, so nothing runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio575700.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // The action resumes in onRequestPermissionsResult once the user answers; the pending
            // fields stay set until then.
            return;
        }
        // These codes match the requestCode values that onContextItemSelected passes for ringtone,
        // notification and alarm.
        switch (requestCode) {
            case 1:
                setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * the maximum age in milliseconds. The answer comes back later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loader = new Intent("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.action.LOAD", null, this, Audio575700_PlaylistManager.class);
        loader.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575700_playlist.json");
        loader.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loader);
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is dropped unless the service is
     * playing this screen's playlist, so events from another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.STATE");
                intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // for any other string.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button, shows the title the service already has
                    // and resets the position display to zero before any position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it may need to be looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // The title is cleared only if it is not already the no-track message, so
                        // that message stays in place once shown.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress updater while the
                        // service reports playing.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the current time blinks; every other state calls
                        // stopTimeBlink to make it steady again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so the adapter can show the new
                // state of the current track; recyclerView is assumed to exist, since onCreate
                // sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from the service's duration; TimeFormatter turns it
                    // into the text shown.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track message.
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if (!"com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev886230.app1016270.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connection to AudioService. When it connects, the UI is refreshed, the service and activity
     * playlists are reconciled, any pending autoplay runs and the mode icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get() may yield null; updatePlaybackUi and the checks below allow for a null
            // service.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking time display if the service is already paused on this list when
            // the screen reconnects.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already plays a non-empty list, it is adopted only when
                // isSamePlaylist matches. The activity and the service then share one instance, so the
                // current index and shuffle order agree. A different list is left alone.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Replace our playlist with the one actually playing
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launching intent wins over refreshPending, which would
                // play track 0. Both flags are cleared so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons come from the stored preferences, not from the possibly adopted service
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It opens the shared cache file first and then merges this
     * screen's own cache file into it, in that order, and then starts a CacheSyncTask that
     * reconciles cache entries with the playlist off the main thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio575700_cache.dat");
            // A new task is made on every connect; onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio575700.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cacheController is dropped when the cache service goes away, so it is not used
            // against a service that no longer exists.
            cacheController = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set true when track info is ready to show and false when the info dialog is dismissed with
     * OK or cancelled; it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * These strings fill the info dialog's sections. Each section is hidden when its string is
     * null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied in
     * onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to start the fetch. It is saved
     * as a Parcelable and, when restored, counts as showing track info in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch; the progress dialog's cancel and onDestroy cancel it and set it
     * to null.
     */
    InfoLoadTask metadataTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread; it is compared with
     * stream URIs in isNewHtml and carried across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
     * thread that created the handler, the main thread for an activity field. The progress dialog
     * is removed, the title and server text are built into the fields, and the info dialog is
     * shown, and onPrepareDialog copies those fields into its views.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    String title;
                    String serverText;
                    // StreamStatus.empty() is compared by reference, so only that exact instance
                    // means no metadata. Any other object is treated as a server reply.
                    if ((metadata != null) && (metadata != StreamStatus.empty())) {
                        if (metadata.getStreamTitle().length() > 0) {
                            // For example, title "Song" with stream title "Live" gives "Song", a
                            // blank line, then "Live".
                            title = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status counts as online.
                        int resId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String online = getString(resId);
                        serverText = online;
                        // The current-listeners line fills two placeholders, current and unique
                        // listener counts.
                        serverText += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        serverText += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        serverText += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        serverText += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                        serverText = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = serverText;
                    // Artist, album and year are blanked, so those dialog sections are hidden for
                    // this display; only title, server and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before this call, because showDialog runs
                    // onPrepareDialog, which reads them.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
     * onPrepareDialog uses a false result to show a live stream's info without fetching server
     * status.
     */
    private boolean isNewHtml(String html) {
        if ((html != null) && !html.equals(lastBadHtml)) {
            // We have a new URL
            return true;
        }
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set OK
            } else if ("com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR".equals(action)) {
                // Error occurred attempting to set ringtone
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED take the manager's static current
     * playlist, apply the stored shuffle and repeat modes to it, reconcile it with the service,
     * rebind the adapter and redraw the icons. NOT_LOADED starts an expansion instead, and ERROR
     * with ERROR_EXPANDING only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; a service with no list counts as playing this
                // one.
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static field; a null result leaves
                // everything as it was.
                Playlist newList = Audio575700_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // Modes come from preferences rather than from the loaded file, so the user's
                    // current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, with its modes now
                    // updated.
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        // If we were playing, we are again
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time display when the service is paused on this list.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as LOADED, without savePlaylist, because startPlaylistExpand
                // asked the manager to save after expanding.
                boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio575700_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrentPlaylist) {
                        // Make sure we're still playing the current list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs whether or not the manager returned a list, so the spinner always stops
                // after an expansion reply.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string; only ERROR_EXPANDING affects the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one and hands it to the service
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign playlist = newList before this call, so playlist and newList are the same
        // object here. When the service holds a different list that is not isSamePlaylist, the method
        // returns and the service keeps its list.
        if ((audioService != null) && (newList != null)) {
            // A null service list skips reconciliation, and the service simply takes the new list
            // below.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.dumpState();
                // When the lists do not match, the new list's current index is realigned only if
                // isSamePlaylist still holds; otherwise the early return leaves the service's list
                // alone.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Is the current track OK?
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // See if we can find one that's OK
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newList.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            // With no current item, no index can be recovered.
                            trackIndex = -1;
                        }
                    }
                    // -1 or any out-of-range index leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(trackIndex)) {
                        // If there's a valid track, select it
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied into the list, and savePlaylistState later writes it
                // to preferences.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play and pause share one spot: updatePlayButtons keeps exactly one of them visible once both
     * are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These views are looked up lazily through findViewById; onStop sets trackTitleView and
     * seekBar to null, so they are found again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set by playerConnection and cleared in onDestroy; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * serviceConnecting is set before bindService, so onStart does not bind a second time while a
     * connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be null until a load or expansion finishes; the receivers and the service connection may
     * replace it with another instance.
     */
    private Playlist playlist;
    private CacheController cacheController;

    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh entry;
     * updateRefreshItem puts a spinner action view on it.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the menu item existed; onCreateOptionsMenu applies
     * it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It chooses between
     * loading through the manager and building the list directly, and it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the view was missing; several
     * places compare it with the no-track string.
     */
    private String statusText;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * once, by onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created on first use and reused, with only its text replaced for each new message.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyColorTheme replaces both during onCreate. defaultTint is the full
     * color and themeTint the dimmed one used for inactive mode icons.
     */
    private int defaultTint = -536870913;
    private int themeTint = -536870913;
    private int toolbarColor;

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when the caller says playing and the service is playing this list;
        // in every other case play is shown.
        boolean playing = (isPlaying) && (isPlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view, the call does nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view check, so the remembered title stays right even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Toggled on each blink tick. Starting from false, the first tick hides the current time and
     * the next one shows it again.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the track-info fallbacks
     * post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible; stopTimeBlink makes it
     * visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up, so blinking cannot start
            // before the controls exist.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position lives
     * separately in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev886230.app1016270.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences always win, with OFF as the stored default. valueOf throws if a stored name is
     * not a RepeatMode constant. The fallbacks to the playlist, then the service, then OFF run
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default;
     * valueOf throws for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Off, meaning SEQUENTIAL or any other value, shows the shuffle icon in the dimmed themeTint.
     * SHUFFLE keeps the current drawable and applies the full defaultTint, so a bright icon means
     * on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full tint, and
     * ALL_TRACKS the plain repeat icon in full tint; unknown values fall back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list, reshuffling it on SHUFFLE, and then to the service's
     * list. The service's list is not shuffled again when contentEquals says it matches ours, so a
     * shared instance is shuffled once. The icon, the stored preference and an optional toast
     * follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceMatchesPlaylist = false;
                if (playlist != null) {
                    serviceMatchesPlaylist = serviceList.contentEquals(playlist);
                }
                if (!serviceMatchesPlaylist) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and get no toast; the on-screen toggle passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the service, the list, the icon and the preference in that order; a null service or
     * list is skipped and the preference is still stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * back-press or tapping outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate has set recyclerView.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap in the current playlist.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575700);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row that savePlaylistState stored in this activity's own
        // preferences, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        // Without a bound service, autoPlayTrack and refreshPending are kept, and
        // onServiceConnected acts on them later.
        if ((playlist != null) && (audioService != null)) {
            boolean playingCurrentPlaylist = false;
            if (autoPlayTrack >= 0) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different list.
                // For example, a service paused on this same list is left paused, while
                // autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!playingCurrentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // Same rule as autoplay, but it starts track 0.
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && (!playingCurrentPlaylist)))) {
                    playTrack(0);
                }
            } else {
                // With neither flag set, the method returns without touching refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    private void startPlaylistExpand() {
        // Uses the application context so the service intent does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio575700_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio575700/playlist_1016270_886230_575700";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // No tracks are added here, unlike onCreate's direct path. The empty list carries only
        // key, modes and owner, and the manager fills it from the resource ids below.
        Playlist dummyList = builder.build();
        // The manager reads its input from this static slot, so it must be set before
        // startService.
        Audio575700_PlaylistManager.setCurrentPlaylist(dummyList);
        intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575700_track_files);
        intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575700_track_titles);
        intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575700_track_descriptions);
        intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575700_track_types);
        intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575700_playlist.json");
        // The expanded list is saved by the manager itself, which is why the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now if the menu item exists, or marks it pending for
        // onCreateOptionsMenu.
        updateRefreshItem();
    }

    private void savePlaylist() {
        Intent saver = new Intent("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.action.SAVE", null, this, Audio575700_PlaylistManager.class);
        saver.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575700_playlist.json");
        // SAVE reads the static current playlist, so it is pointed at this list before the service
        // starts.
        Audio575700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saver);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise the answer
        // depends on the file existing at the cache path.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. activity must
     * be set before execute, because doInBackground reads the activity's playlist and services. It
     * returns true when any record changed, and onPostExecute then redraws the rows unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio575700 activity;
        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // The Boolean is unboxed here; a cancelled task or a missing RecyclerView skips the
            // redraw.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {

        }
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service the task reports no change.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Audio service is running, so items that aren't playing anymore can be marked STOPPED
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing track, so isSameAs does not single out any row as the playing one.
                    AudioItem playingTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A record marked downloaded whose file is missing, or whose cache
                                // is disabled, loses the flag. The reverse case, state DOWNLOADED
                                // without the flag, gets the flag back if the file exists, or is
                                // reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        // Marked as cached but there is no file
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, a QUEUED record is downloaded again, but
                                // only for cacheable items that are not live streams.
                                if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
                                    // Restart an interrupted download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && (!isPlayingPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Reflect the running player's state on the playing track
                            if (isPlayingPlaylist && isPlayingTrack) {
                                CacheItem.CacheItemState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fromUri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not running, so don't do anything about STOPPED items
                    int count = activity.playlist.size();
                    changed = false;
                    // Same downloaded-flag reconciliation as the branch above, without the QUEUED
                    // restart or any playing-state updates.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so AsyncTask can pass it to onPostExecute as an Object.
            return new Boolean(changed);
        }
    }

    /**
     * When true, the next point with a bound service plays track 0; it is cleared once acted on
     * and reset to false in onCreate.
     */
    private boolean refreshPending;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base class handles its part first, then content is loaded into this screen's
        // contentAdLayout.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Same key string that refreshPlaylistAdapter reads when restoring the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio575700_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout;
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so no empty space is left.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // All six controls route to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Unlike the field, this local also turns true while a track-info fetch was in progress;
        // it only feeds the max-age choice below.
        boolean showingTrackInfo = false;
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is shown from saved state before any service connects, so the screen does
            // not flash the no-track message.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is already loading or expanding, no second request is made; its result
        // arrives through the receiver registered in onStart.
        boolean isPlaylistBusy = Audio575700_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistBusy) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio575700_track_types, R.array.Audio575700_track_files));
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist
                long maxAgeMilliSecs = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Non-expandable lists are built directly from the four resource arrays, with
                // modes from preferences; the service receives the list when it connects.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio575700/playlist_1016270_886230_575700";
                builder = builder.addTracks(this, R.array.Audio575700_track_files, R.array.Audio575700_track_titles, R.array.Audio575700_track_descriptions, R.array.Audio575700_track_types);
                builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = (Playlist.isExpandable(this, R.array.Audio575700_track_types, R.array.Audio575700_track_files));
            }
            // Shows the spinner when the running job is an expansion rather than a load.
            if (Audio575700_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyColorTheme to take the text color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having phone service. It hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field for onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog trackProgress = new ProgressDialog(this);
                trackProgress.setMessage(getString(R.string.getting_track_info));
                trackProgress.setIndeterminate(true);
                trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task, cancelling only dismisses the dialog and leaves
                        // pendingTrack as it is.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return trackProgress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // When showingTrackInfo is false or the view is missing, the dialog keeps whatever
                // it showed before.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleView.setText(titleText);
                    }
                    View artistTag = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of each section are shown together when its string
                    // is non-empty and hidden together otherwise; album, year, server and
                    // description below follow the same pattern.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistTag != null) {
                            artistTag.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTag != null) {
                            artistTag.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumTag = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumTag != null) {
                            albumTag.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTag != null) {
                            albumTag.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearTag = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearTag != null) {
                            yearTag.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTag != null) {
                            yearTag.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTag = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastTag != null) {
                            shoutcastTag.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTag != null) {
                            shoutcastTag.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTag = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionTag != null) {
                            descriptionTag.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out; before
                                // layout the ScrollView has no range to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTag != null) {
                            descriptionTag.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the network fetch, and the info is
                        // shown with no server data.
                        if (isNewHtml(track.uri)) {
                            // pendingTrack stays set while the fetch runs, so onSaveInstanceState
                            // can keep it.
                            pendingTrack = track;
                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio575700LookupCallback(this, track));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                            return;
                        }
                        // StreamStatus.empty() is the exact instance showTrackInfo checks for, so
                        // only the title and description appear.
                        showTrackInfo(track, StreamStatus.empty());
                        return;
                    }
                    pendingTrack = track;
                    TrackInfoListener callback = new Audio575700TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String fileName = track.uri;
                            // The playlist may not be back yet after a restart, and then no folder is known.
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and a fallback runnable is
                            // posted for the track.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio575700FallbackRunnable(this, track));
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                    return;
                }
                // With no pending track, an error runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new Audio575700ErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int modeId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.share:
                String listeningToText = "";
                // Whenever the service is prepared, its now-playing text and current item are
                // used, whichever list it is playing; otherwise the label of this list's current
                // item is used.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String streamTitle = audioService.getNowPlayingText();
                    if ((streamTitle != null) && (streamTitle.length() > 0) && !streamTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.hasShareableUri()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += track.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        String trackLabel = buildTrackLabel(playlist.getCurrentItem());
                        listeningToText = trackLabel;
                    }
                }
                // Falls back to naming the app when no track text could be built.
                String text = listeningToText.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : listeningToText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the scroll position and player state before the list is rebuilt.
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent, so the service handles it through its
                    // start command.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when no playlist exists.
                playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                // audioService is non-null here, because isPlayingPlaylist returned true.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without playback, only the highlighted current row moves.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // For example, ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change; onPause sets it back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;
            // The START intent doubles as the bind intent; its PLAYER_TYPE extra tells the service
            // which player this screen uses.
            Intent bindIntent = new Intent("com.mivorio.dev886230.app1016270.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.ERROR");
            // All three filters add the default category, which the broadcasts must match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    private boolean retainingInstance;
    private int rotation = -1;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded here. A last status of EXPANDED triggers a new
        // expansion and returns; SAVED triggers a load with a 24-hour maximum age; any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio575700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current index each time the screen leaves
        // the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch so its result does not arrive for a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        // The paused time's blinking would go on posting for a screen that is gone.
        blinker.stop();
        // Dropped last, so no later callback works with a service reference from this screen.
        audioService = null;
        super.onDestroy();
    }

    private void savePlaylistState() {
        // Skipped before onCreate has made the layout manager. It writes listIndex, playerState
        // and currentTrack to this activity's own preferences; playerState must be non-null, since
        // name() is called on it.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is saved so the restore lands at the top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only isSamePlaylist decides whether the service is playing this activity's list.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        // False whenever the service or the playlist is missing.
        if ((audioService != null) && (playlist != null)) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    private void updatePlaybackUi() {
        // Looked up on every call, since onStop may have cleared it. With no service, or one
        // playing another list, the controls are reset to a disabled no-track state. Otherwise the
        // bar is enabled; if the service is prepared, the maximum, title, position and total come
        // from the service, and the one-second updater starts when it is playing.
        seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) {
                if ((audioService == null) || !isPlayingPlaylist()) {
                    // There's no track within the playlist playing
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayButtons(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopTimeBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        int duration = audioService.getDuration();
                        seekBar.setMax(duration);
                        // The service's text replaces the title only when no title view is cached,
                        // no title is known, or the no-track message is showing.
                        if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        int seekPosition = audioService.getCurrentPosition();
                        // -1 means the position is unknown, so zero is shown.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormatter.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // progressUpdater posts itself again every 1000 ms for as long as the
                            // service reports playing.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // A new listener is installed on every call, replacing the previous one.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; setProgress calls from broadcasts and the
                            // updater report fromUser false, so they never seek.
                            if (fromUser) {
                                if (audioService != null) {
                                    // When the service plays another list, the time label follows
                                    // the drag but no seek is sent.
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                updatePlayButtons(audioService.isPlaying());
                }
            }
    }

    /**
     * Refreshes the bar and time label, then reposts itself while playing; it stops when the
     * service is gone, when seekBar was cleared in onStop, or when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // SeekBar clamps the -1 to its minimum, so the bar shows the start.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if  (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopTimeBlink() {
        // Needs the time view; it stops the blinker and forces the view visible, so a stop between
        // ticks never leaves the time hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no toolbar color was found, and the bottom bar keeps its own background; the
        // text color is applied in either case.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout bottomBar = findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyColorTheme(int accentColor) {
        // Takes the full tint from accentColor, or for -1 from the toolbar theme's text color; a
        // resource id of 0 means the theme has no toolbar_theme and the tint is kept. themeTint is
        // a dimmed version of it for inactive mode icons, and every control is then recolored.
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            defaultTint = accentColor;
        }
        themeTint = defaultTint;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), defaultTint);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    private void setAsMedia(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone. The first failure shows a toast and returns. On
        // success, SetRingtoneService gets the item, the playlist folder and the type, and reports
        // back through the SetRingtoneReceiver broadcasts.
        boolean mediaIsMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mediaIsMounted) {
            String title = getMediaTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, title), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String title = getMediaTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, title), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // A device without phone service is refused a ringtone, while notification and alarm
        // sounds are still allowed.
        boolean mightBeWiFiOnly = (!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE);
        if (mightBeWiFiOnly) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    private String getMediaTypeLabel(int type) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }
            if ((ringtoneAllowed) && hasPhoneService()) {
                menu.add(MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // -1 is passed to the base class, since it cannot be a row built by
        // onCreateItemContextMenu.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Set before showDialog, because onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrack = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_CONTEXT_RINGTONE:
                if (ringtoneAllowed) {
                    int requestCode = 1;
                    // The write-settings grant is needed first; setAudioAs then checks the storage
                    // permission. Without it, the action waits for the settings screen to return.
                    if (canWriteSettings()) {
                        setAudioAs(requestCode, trackIndex);
                    } else {
                        requestWriteSettings(requestCode, trackIndex);
                    }
                }
                break;

            case MENU_CONTEXT_NOTIFICATION:
                if (notificationAllowed) {
                    int requestCode = 2;
                    if (canWriteSettings()) {
                        setAudioAs(requestCode, trackIndex);
                    } else {
                        requestWriteSettings(requestCode, trackIndex);
                    }
                }
                break;

            case MENU_CONTEXT_ALARM:
                if (alarmAllowed) {
                    int requestCode = 3;
                    if (canWriteSettings()) {
                        setAudioAs(requestCode, trackIndex);
                    } else {
                        requestWriteSettings(requestCode, trackIndex);
                    }
                }
                break;

            case MENU_CONTEXT_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String trackLabel = buildTrackLabel(selectedItem);
                            String text = (trackLabel.length() == 0) ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : trackLabel;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio575700.this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio575700.this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                     startActivity(intent);
                    }
                }
                break;

            case MENU_CONTEXT_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since PendingIntent reuses an existing one when the request code
                        // and intent match.
                        final int requestCode = IdGenerator.next();
                        Intent playerIntent = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", trackIndex);
                        playerIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playerIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_ID", playlist.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_MANAGER_PREFIX", Audio575700_PlaylistManager.getActionPrefix());
                        if ((track.title != null) && !track.title.isEmpty()) {
                            // Give the service the title for setting "now playing" without a delay
                            playerIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TITLE", track.title);
                        }
                        // The service also gets a way to reload this screen's saved playlist, as a
                        // PendingIntent, even when this activity is gone.
                        Intent loadPlaylistIntent = Audio575700_PlaylistManager.createLoadIntent(this, "Audio575700_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playerIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        // Create a pending intent for the service to cache the track and start playing it
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Audio575700.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns early on failure, so the analytics calls below are skipped.
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_CONTEXT_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Downloads only cacheable items that are not live streams, without playing
                    // them.
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_CONTEXT_CACHE_DELETE:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case MENU_CONTEXT_PLAY:
            // Ids 14 and 15 both play the chosen row.
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this list. Both reset playerType and autoResume first.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Stop follows the same rule as pause: only the current row of the list the service is
            // playing.
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 18: {
                // For the row the service is currently playing, it seeks to the start and clears
                // the stored progress. For any other row, only the stored progress is cleared,
                // which needs the cache service. The rows are redrawn only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean result = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Restart the current track from the beginning
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        result = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_CONTEXT_CACHE_CAN_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Deletes through the bound service when possible, otherwise through a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio575700_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (serviceBound || serviceConnecting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private void stopRefreshProgress() {
        // Removes the spinner if shown and clears the pending flag, so onCreateOptionsMenu does
        // not bring it back.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    private void updateRefreshItem() {
        // With the menu item present, the spinner is shown now; otherwise progressPending asks
        // onCreateOptionsMenu to show it later.
        boolean inProgress = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            inProgress = false;
        }
        progressPending = inProgress;
    }

    private void playTrack(int trackIndex) {
        // Moves the list's current index even without a service. Playback needs both an adapter
        // item at that index and a service. The list is handed over first, then PLAY is sent with
        // the index; when not yet bound, the same intent is used to bind and the UI refresh waits
        // for onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // Set the playlist first, because play uses the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            final Intent serviceStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceStart.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", trackIndex);
            startService(serviceStart);
            // Cleared so the title view is looked up again on the next update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(serviceStart, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Feature switches for the options and context menus; a false value removes or hides the
     * matching entry.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * These group ids are used both in onCreateItemContextMenu and in onContextItemSelected.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    /**
     * The cache and play group ids sit next to the literal ids 6 and 15 to 18 used directly in
     * onContextItemSelected, so any new id must avoid all of them.
     */
    private static final int MENU_CONTEXT_CACHE_AND_PLAY = 11;
    private static final int MENU_CONTEXT_CACHE_ONLY = 12;
    private static final int MENU_CONTEXT_CACHE_DELETE = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_CACHE_CAN_DELETE = 19;

    private boolean canWriteSettings() {
        // Before Android M, changing system settings needs no runtime grant, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stores the action before the dialog; OK opens the system write-settings screen for this
        // package with request code 50, and onActivityResult picks the action up again. Cancel or
        // back-press clears it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user to grant the write settings permission
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI must match the app's own package, or the
                                // settings screen shows the wrong app.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev886230.app1016270"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // Continue with the action we were doing before
                    setAudioAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }
}
