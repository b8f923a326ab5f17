/*
 * Drives a playlist screen for an audio player. It shows the tracks in a RecyclerView, sends play,
 * pause, stop, skip and seek requests to a bound AudioService, and mirrors that service's state in
 * the seek bar, time labels, title and play/pause buttons through local broadcasts. The playlist
 * comes either straight from resource arrays or, when those arrays need expanding, from the
 * PlaylistManager service, whose LOADED, EXPANDED and ERROR broadcasts replace the playlist field
 * and re-sync it with the service. onStart binds the player and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so broadcast updates arrive only
 * between the two. Per-track context menu items open a track info dialog, set a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share it, or
 * drive the cache service, whose entries a background task reconciles with the files on disk.
 */
package com.mivorio.dev886230.app1016270;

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
 * Implements the click listener used by the player buttons wired in onCreate, and the
 * PlaylistAdapter selection and context-menu callbacks; refreshAdapter passes this instance to the
 * adapter it creates.
 */
public class Audio575694 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar background colour from the latest swatch; onToolbarSwatchReady paints the music
     * controls with it when the swatch has a background.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is not found, saved as
     * StatusText, and compared against the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, so its uses sit behind null checks or behind isPlayingPlaylist, which
     * itself requires it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service; while it is null the download and delete actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task created on each cache-service connection and cancelled in onStop, so it stops
     * walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog is shown and
     * replayed by a posted scrollTo in onPrepareDialog; showShoutcastInfo resets it to 0 so a new
     * dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. onPrepareDialog shows a no-title text for an empty title
     * and hides the artist, album, year, shoutcast or description section whose string is null or
     * empty; all six strings survive recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3); saved as a parcelable
     * so a recreated activity knows a fetch was under way, and cleared when the result is shown or
     * the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is visible on another. isDifferentHtml compares a
     * stream uri with it, and an equal uri makes onPrepareDialog skip the metadata fetch and show
     * an empty status at once.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist that PlaylistManager must expand; then the
     * playlist comes from the manager's JSON file, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, or null when the menu is not built yet or dropped the
     * item; showRefreshProgress swaps its action view for the refresh_progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested while refreshItem was null, so onCreateOptionsMenu can show
     * it once the item exists; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be open. The OK and cancel listeners clear it,
     * onPrepareDialog fills the view only while it is set, and it is saved so recreation keeps the
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; replaced when PlaylistManager broadcasts a loaded or expanded
     * playlist, and swapped for the service's own copy in onServiceConnected when both are the
     * same playlist.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * Views looked up lazily by the methods that set them; onStop nulls seekBar and titleView so
     * they are found again after the next start, and playTrack nulls titleView too.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no app name id yet. onCreate replaces it with AppInfo.getNameId.
     */
    int appNameId = -1;
    /**
     * Pending set-sound request: type 1, 2 or 3 for ringtone, notification or alarm, plus the
     * track index; -1 means none. The type also serves as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the sound type.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyThemeColors replaces the initial constant with a
     * colour from the toolbar theme or the toolbar swatch.
     */
    private int normalColor = -536870913;
    /**
     * Dimmed form of normalColor under the toolbar theme, used on the shuffle and repeat
     * indicators when their mode is off.
     */
    private int themeColor = -536870913;
    /**
     * serviceBound follows the player connection; serviceBinding is set before bindService so
     * onStart does not bind again while a connection is pending, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: they decide which context menu entries onCreateItemContextMenu adds and
     * are checked again when an entry is chosen; shareVisible decides whether the options menu
     * keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blink; each Blinker run shows or hides the current time according to it and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from lookup
     * callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection: adopts the service, reconciles its playlist with this screen's one and
     * serves a pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read through the binder's service field; the steps below still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Draws the player state before the playlists are reconciled, so the seek bar, labels
            // and title match whatever the service is already doing.
            refreshPlayerUi();
            // A service paused on this playlist makes the current time blink, just as a Paused
            // state broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different playlist is left in place, so
                // playback of that other playlist is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same one (it may have been shuffled)
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Nothing is loaded in the service yet, so this screen's playlist is handed
                    // over, with playerType 0 and auto-resume off as playTrack does.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Check for a pending auto play request
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Reads the modes from preferences, so the icons match what setShuffleMode and
            // setRepeatMode last stored.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Opens audio_cache.dat and merges this activity's cache file into it before the sync
            // task starts, since the task looks up cache entries through cacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.openCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio575694_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio575694.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and the controller; cacheService itself keeps its reference.
            cacheBound = false;
            cacheController = null;
        }
    };
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up; Blinker decides how often this
            // runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself after 1000 ms while the service is playing and stops rescheduling as soon as
     * it is not; refreshPlayerUi starts the chain when the service plays this playlist.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is treated as no position, and the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line: the title, then album, artist and year in parentheses joined by
     * commas for those present, then a space and the uri when the item has a shareable uri. For
     * title "Song", empty album, artist "Band" and year "1999" the text is "Song (Band, 1999)".
     * The result is placed into the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasAlbum) {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if (hasArtist) {
                            title = (new StringBuilder()).append(title).append(", ").append(artist).toString();
                        }
                        if (hasYear) {
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                        }
                    } else if (hasArtist) {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if (hasYear) {
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        title = (new StringBuilder()).append(title).append(year).toString();
                    }
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                // The uri is appended only when hasShareableUri allows it, separated by one space
                // from a non-empty title.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = (new StringBuilder()).append(title).append(" ").toString();
                    }
                    title = (new StringBuilder()).append(title).append(audioItem.uri).toString();
                }
                trackTitle = title;
            } else {
                // Without a title the uri stands in, and a null or empty uri leaves the text empty
                // before it is placed into listening_to.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the request before anything else, because the rationale dialog and the permission
     * callback finish the job later from pendingType and pendingItemIndex.
     */
    private void checkStoragePermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        // Without the grant, the request is made straight away or after the rationale dialog, and
        // the ringtone is set later from the result.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // BUTTON_POSITIVE asks for the permission. Any other button, and
                        // a cancel, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio575694.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request code is the type itself (1, 2 or 3), which onRequestPermissionsResult
            // switches on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already held: the type maps straight to a RingtoneManager constant, and the
        // pending request is cleared right after the call.
        switch (type) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist no older than maxAge milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.action.LOAD", null,
                this, Audio575694_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575694_playlist.json");
        loadIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog fields for a stream. A non-null status other than the
     * StreamStatus.empty() instance, compared by reference, adds the stream title after a blank
     * line and five status lines: online or offline from status, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are blanked so those sections hide.
     */
    private void fillShoutcastInfo(AudioItem audioItem, StreamStatus info) {
        String shoutcast;
        if (info != null && info != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getStreamTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The task and pending item are cleared at once, before the post, so a cancel of the progress
     * dialog in between finds no task to cancel. The posted part runs on the main thread: the
     * progress dialog (id 3) is removed, the fields are filled and the info dialog (id 2) opens
     * from the top.
     */
    void showShoutcastInfo(final AudioItem audioItem, final StreamStatus info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with normalColor; SEQUENTIAL and any other
     * value reset the drawable and use the dimmed themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, refreshes the icon, stores
     * the mode name under PLAYLIST_MODE for getShuffleMode, and shows msg when it is non-empty;
     * the options menu passes null and so changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles at once; going back to SEQUENTIAL only changes the
            // field here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it is the one just shuffled
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.contentEquals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat drawable dimmed; ONE_TRACK switches to the repeat-one drawable and
     * ALL_TRACKS to the repeat drawable, both tinted with normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon and stores the name
     * under REPEAT_MODE for getRepeatMode; a null or empty msg suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal by cancelling, where no button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only while playing and while the service is on this playlist; when
     * both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * path the service maps it to.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Null gives false; any other string gives true unless it equals lastHtml.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks first with a dialog; OK opens the system screen for changing system settings for this
     * package with request code 50, and onActivityResult continues from the stored pending
     * request.
     */
    private void checkWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev886230.app1016270"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Moves a new playlist into the service while keeping the playing position. When the service's
     * playlist differs from the old one but is the same playlist as the new one, the current index
     * is carried over; if the service index is -1 or no longer points at the playing item, the
     * item is looked up in the new list, first with indexOf and then by uri. Example: service
     * index 3, but the playing item sits at 5 in the new list, so 5 becomes current.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.dumpState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is applied only if isValidIndex accepts it, so a -1 from both
                    // lookups leaves the new playlist's own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, when it already matched the old one, or
            // when it was the same as the new one; a different playlist in the service returns
            // early and is kept.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 asks for the text colour of the toolbar theme; with no toolbar_theme
     * attribute normalColor keeps its previous value. themeColor is a dimmed normalColor under
     * that theme, or normalColor itself without one. Buttons and labels get normalColor, the
     * shuffle and repeat indicators get themeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        themeColor = this.normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), this.normalColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalColor);
        }
        ImageView previousImage = findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a track that is
     * not a live stream, and telephony when the type is ringtone, showing a toast and stopping at
     * the first failure. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent data = new Intent(this, SetRingtoneService.class);
                    data.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_ITEM", audioItem);
                    data.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    data.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(data);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String msg) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * Marks position as current in the local playlist even if nothing plays, then plays only when
     * the adapter has an item there and the service is known. titleView is dropped so the next
     * title update looks the view up again. When not yet bound, binding starts and
     * onServiceConnected draws the UI; otherwise it is drawn at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String msg) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called only from setRingtone, whose callers pass the three RingtoneManager constants; any
     * other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is not found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Registers a fresh playlist shell (key, automatic mode, stored shuffle and repeat modes,
     * owner class name) as PlaylistManager's current playlist before the EXPAND request goes out
     * with the ids of the four track arrays and a request to save afterwards. The progress stays
     * until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio575694_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio575694/playlist_1016270_886230_575694";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio575694_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio575694_track_files);
        expandIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio575694_track_titles);
        expandIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio575694_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio575694_track_types);
        expandIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575694_playlist.json");
        expandIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
     * to the position savePlaylistState stored under listIndex, 0 when none was stored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575694));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play is served here too, for the case where the service connected before the
        // playlist existed and onServiceConnected had to skip it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Auto-play starts when the service is stopped, or when
                // it is paused on a different playlist. The request is consumed in both branches
                // whether or not playback starts.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file read by getShuffleMode and getRepeatMode; the list position lives
     * instead in the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev886230.app1016270.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, OFF when none was stored; a name that valueOf does not know
     * makes it throw. Only without a preferences object does it fall back to the playlist's mode,
     * then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its player
     * state name and current index; refreshAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTop == RecyclerView.NO_POSITION) {
                currentTop = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTop);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central test for whether the service's playback belongs to this screen's playlist; broadcast
     * handling, seeking, skipping and the play/pause buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtone handling and
     * hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no menu item yet the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Zeroes the seek bar and the time label, looking the seek bar up first if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Re-finds the seek bar, then takes one of two paths. When the service is on this playlist the
     * bar is enabled; once the track is prepared it gets the duration as maximum, the current
     * position and the time labels, and progress ticks start if playing. Otherwise controls reset
     * to a stopped look with the no_track title, blinking stops and rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // known, no text is stored or the text is no_track, so an error message set
                    // from the ERROR broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Only user drags seek, and only
                // while the service is still on this playlist; the label follows the drag whenever
                // the service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist into PlaylistManager's current-playlist slot before asking it to
     * write the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.action.SAVE", null,
                this, Audio575694_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575694_playlist.json");
        Audio575694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the time label is known; making it visible again keeps the label from staying
     * hidden when the blink stops mid-cycle.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids code the action: 6 track info (only for a non-null item), 1 ringtone (also needs
     * telephony), 2 notification sound, 3 alarm sound, 4 share. The item id carries the track
     * index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen: if the grant is now present the stored
     * request moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current index, 0 without a playlist;
     * pause and stop only send service actions. Previous and next go through the service when it
     * plays this playlist, and otherwise just move the local playlist's cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (viewId == R.id.prev) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (viewId == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (viewId == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (viewId == R.id.indicator_repeat) {
                    // Cycle through the repeat modes
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    // Order: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast
                    // naming the new mode.
                    switch (currentRepeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 goes to the base
     * class. Groups 1 to 3 need the write-settings grant first and then the storage permission,
     * group 4 shares, groups 11 to 19 drive downloads, playback and the cache, and group 6 opens
     * the info progress dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                groups: switch (groupId) {
                    case 1:
                        // A disabled feature breaks out of the switch and still reports the item
                        // handled below.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, position);
                                return true;
                            }
                            checkWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, position);
                                return true;
                            }
                            checkWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, position);
                                return true;
                            }
                            checkWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // An empty text falls back to the listening_to string with the
                                    // app name from appNameId.
                                    String trackName = describeTrack(audioItem);
                                    String shareText = trackName.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : trackName;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Download and then play: the play intent carries the track index,
                                // player type, playlist id, the manager's action prefix, an
                                // optional title and a PendingIntent that loads the JSON playlist.
                                // Only cacheable tracks that are not live streams qualify.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            // Fresh request codes from IdGenerator keep the two
                                            // PendingIntents apart, since PendingIntents whose
                                            // intents differ only in extras would otherwise match
                                            // and reuse one another.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = audioItem.title;
                                            Intent intentPlayer = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            intentPlayer.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX",
                                                    position);
                                            intentPlayer.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                intentPlayer.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            intentPlayer.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio575694_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                intentPlayer.putExtra("com.mivorio.dev886230.app1016270.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio575694_PlaylistManager.createLoadIntent(this,
                                                    "Audio575694_playlist.json");
                                            intentPlayer.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent pi = PendingIntent.getService(this, requestCode, intentPlayer, 0);
                                            if (pi != null) {
                                                // A bound cache service downloads directly;
                                                // otherwise a DOWNLOAD intent with AUTOPLAY true and
                                                // the play PendingIntent starts the service.
                                                if (cacheService != null) {
                                                    cacheService.download(audioItem.uri, false, true, pi);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT",
                                                        pi);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            // Reached only when getService returned no
                                            // PendingIntent.
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Download without playing, for cacheable tracks that are not live
                                // streams.
                                case 12:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // Cancelling needs the bound cache service; without it the
                                    // choice is ignored.
                                    if (playlist != null && cacheService != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null) {
                                            cacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Both groups play the chosen track.
                                case 14:
                                case 15:
                                    playTrack(position);
                                    break;
                                // Pause, and stop in group 17, act only on the track the service
                                // is playing from this playlist, with auto-resume turned off
                                // first.
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 0;
                                        audioService.setAutoResume(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 0;
                                        audioService.setAutoResume(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                // Restart: the playing track of this playlist seeks to 0 and, with
                                // a cache service, its stored progress is reset; another track
                                // only gets its progress reset, which needs the cache service.
                                // Rows are redrawn when something changed.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        boolean changed = false;
                                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                            audioService.playerType = 0;
                                            audioService.setAutoResume(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setProgress(playlist.getUri(position), 0);
                                            }
                                            changed = true;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(position), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Deletes the cached copy, through the bound service or through a
                                // DELETE intent to AudioCacheService.
                                case 19:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(position);
                                        if (audioItem != null) {
                                            if (cacheService != null) {
                                                cacheService.delete(audioItem.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // Inner cases that leave with a plain break end here and report the
                            // item handled.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Any group reaching this point, even one that did nothing, counts as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and list, restores dialog and refresh state, reads an auto-play track
     * from the launching intent, and then picks the playlist source: an expandable playlist is
     * loaded through PlaylistManager, a plain one is built from the resource arrays right here.
     * The service connections are made later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio575694_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their layout.
            // onToolbarSwatchReady looks the controls up by that id.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, which lets it skip a full layout
        // pass when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        // A restored pending fetch counts as an active info dialog, which changes the maximum age
        // passed to loadPlaylist below.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding no new request is sent; the result
        // arrives through the receiver registered in onStart.
        if (!Audio575694_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio575694_track_types,
                    R.array.Audio575694_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes 86400000 ms (24 hours) as maximum age normally, and 0 when an info dialog
                // is shown or its info is being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four track arrays
                // with the stored modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio575694/playlist_1016270_886230_575694";
                Playlist.Builder loadedBuilder = builder.addTracks(this, R.array.Audio575694_track_files,
                        R.array.Audio575694_track_titles,
                        R.array.Audio575694_track_descriptions,
                        R.array.Audio575694_track_types);
                loadedBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation their saved values stay.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio575694_track_types,
                        R.array.Audio575694_track_files);
            }
            // An expansion already running shows the refresh progress again.
            if (Audio575694_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colours until onToolbarSwatchReady supplies the swatch's foreground.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView and filled in onPrepareDialog;
     * dialog 3 is the indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps the dialog from being refilled or saved as open
                        // after it closes.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the lookup also drops the pending item, so it is not
                            // saved for a restore, and removes the dialog so the next
                            // showDialog(3) builds a new one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar with its icon when shareVisible and removed otherwise; a
     * pending progress request is replayed once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
        // Show the refresh item only when the playlist can be refreshed
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a lookup still running and drops the pending item, so no result is shown for
        // this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The paused time's blinking would go on posting for a screen that is gone.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; the rest, including both shuffle entries, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // Saves the list position first, so refreshAdapter can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.share:
                {
                    String trackName = "";
                    // A prepared service supplies the text: its now-playing line unless empty or
                    // no_track, plus the item's uri when shareable. Without one, the playlist's
                    // current item is described by describeTrack.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            trackName = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (trackName.length() > 0) {
                                trackName = trackName + " ";
                            }
                            trackName = trackName + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackName = describeTrack(playlist.getCurrentItem());
                    }
                    // Use the default message if none was built
                    String shareText = trackName.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : trackName;
                    Intent i = new Intent("android.intent.action.SEND");
                    i.setType("text/plain");
                    i.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(i);
                    isHandled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state whenever the screen loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For id 2 it fills trackInfoView from the trackInfo fields; for id
     * 3 it starts the lookup for pendingItem: a stream metadata fetch, an asset read or a remote
     * read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, line and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; an
                            // immediate scrollTo would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Streams: a uri different from lastHtml starts a metadata fetch; an equal one
                // shows the empty status without fetching.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio575694LookupCallback(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showShoutcastInfo(audioItem, StreamStatus.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoListener infoListener = new Audio575694TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist folder: folder "tracks" and uri "a.mp3"
                        // open "tracks/a.mp3", while a null or empty folder opens "a.mp3".
                        String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio575694FallbackRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item: the error runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio575694ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(repeatId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission; a grant sets the matching sound for
     * pendingItemIndex, a denial does nothing, and the pending request is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only an expandable playlist reacts: a manager status of EXPANDED re-expands, SAVED reloads
     * with a 24-hour maximum age, other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio575694_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate; the dialog scroll offset is captured only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or binding, binds the cache service on each start, and
     * registers the three receivers with LocalBroadcastManager, so only broadcasts sent within
     * this app process reach them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev886230.app1016270.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unbinds this connection each time, so binding on each start keeps the two
        // balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016270.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws with whatever service reference is held; onServiceConnected redraws again once
        // the connection is made.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers and drops the cached title and
     * seek bar views, which are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio575694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' colour alone; the foreground goes to
     * applyThemeColors, where -1 means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Takes playlists from PlaylistManager. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it with the service and redraw; LOADED also writes it
     * back and refreshes the player UI, EXPANDED hides the progress. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: hand over only if the service
                // exists and holds no playlist or the one being replaced.
                boolean handToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio575694_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio575694_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status switch; ERROR_EXPANDING hides the progress,
            // and a status name that valueOf does not know throws.
            if (!"com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev886230.app1016270.Audio575694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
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
     * Updates the player controls from the service's broadcasts, ignoring them while the service
     * plays another playlist.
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
                // Preparing and Playing show the pause button, Stopped and Paused the play button;
                // only Paused blinks the time. Playing runs refreshPlayerUi, which restarts the
                // one-second progress updates.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track; a new text that arrives while the service is stopped is
            // blanked when a title other than no_track is shown.
            if ("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR broadcasts pass this test, and their message replaces the title.
            if (!"com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev886230.app1016270.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio575694 activity;

        /**
         * Walks the playlist off the main thread and reconciles cache entries: a downloaded flag
         * without a file on disk, or with caching off, is cleared; a DOWNLOADED state without the
         * flag gets the flag when the file exists and drops to NONE otherwise. With the player
         * service known, queued items download when auto-download is on, stale PLAYING or
         * STREAMING marks become STOPPED, and the playing track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playingItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // Example: downloaded is true but caching is off, so the flag
                                    // is cleared and changed becomes true even if the file exists.
                                    if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Starting a queued download does not count as a change.
                                if (autoDownloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurrentTrack) {
                                CacheItem.CacheItemState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused, for example
                                    // stopped, leaves the row's state untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.cacheService.setStatus(key, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flag and the DOWNLOADED state
                    // are reconciled.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows on the main thread only when the walk changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
