/*
 * Drives a music player screen. It shows a playlist in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls. It hands playback to AudioService, downloads to
 * AudioCacheService, sound setting to SetRingtoneService, and playlist loading, expanding and
 * saving to Audio575682_PlaylistManager. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it; the service fields can therefore be null or
 * stale, and most methods check them first. A playlist comes from resource arrays or from the
 * manager's broadcasts, is handed to the service and the adapter, and the service reports state
 * back through AudioServiceReceiver. Shuffle and repeat modes are kept in a named
 * SharedPreferences file, and the list scroll position in the activity's own preferences.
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

public class Audio575682 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker serves every instance; isParentReachable passes it this activity and
   * the string "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int swatchColor;
  /**
   * Text last put in the title label by setTrackTitle. It is carried across recreation in the
   * saved state, and other methods compare it with R.string.no_track to tell whether a real title
   * is showing.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service connecting until onStop or a disconnect clears it.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task starts each time the cache service connects. onStop cancels it before unbinding,
   * since the task reads audioCacheService from its worker thread.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog. onSaveInstanceState records it while the dialog is
   * up, showTrackInfo resets it to 0 for a new track, and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the sections of the track info dialog. setTrackInfo fills them,
   * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
   * section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose metadata dialog 3 is fetching. The context menu sets it before showDialog(3), the
   * saved state keeps it, and it is cleared once the result is shown or the lookup is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata lookup for dialog 3. Cancelling the progress dialog or destroying the
   * activity cancels it, and showTrackInfo drops the reference once a result arrives.
   */
  InfoLoadTask pendingTask;
  /**
   * Restored from the saved state and compared with a stream URI by isNewStatusHtml; volatile, so
   * a read on any thread sees the latest write.
   */
  volatile String lastStatusHtml;
  /**
   * Whether the list comes from the playlist manager (load, expand, save) rather than being built
   * once from resource arrays. It picks the path taken in onCreate, onRestart and onStop, and it
   * survives recreation.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
   * false, and onServiceConnected or refreshPlaylistAdapter consume it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar's refresh item. It is null when needRefreshAction is false or the menu does not
   * exist yet, and updateRefreshProgress puts a progress view on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress was asked for before the menu existed, so that onCreateOptionsMenu
   * shows it later; kept in the saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set true only for an expandable playlist.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. On connect it may be replaced by the service's own instance, or by
   * the manager's list on a LOADED or EXPANDED broadcast, so code should read the field fresh
   * rather than keep a copy.
   */
  private Playlist playlist;
  private CacheController cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app name, looked up once in onCreate and used for the fallback share text.
   */
  int appNameId = -1;
  /**
   * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and permissionTrackIndex carry a
   * pending sound request across the permission dialogs and the settings screen; -1 in either
   * means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * Replaced in every onStart from PodcastPreferences.
   */
  private StreamType streamType = StreamType.STREAM;
  private Toast toast = null;
  /**
   * defaultColor is the full-strength color of the controls, and tintColor a dimmed one for
   * inactive mode indicators. Both keep this preset until applyThemeColors runs from onCreate.
   */
  private int defaultColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBound is true while connected to AudioService, and serviceBinding once bindService has
   * been called. onStart checks both so a bind is not repeated; onStop unbinds if either is set
   * and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the context menu entries and the toolbar share item, read when menus are built
   * and when items are chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Whether the blinker's next tick shows the current time label; it flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * background callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
   * the playlist and the service are both ready, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it takes the service from the binder and redraws the
   * controls, then reconciles the two playlists before serving any auto-play request.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service comes from the binder's service field; the steps below still check
      // audioService for null before using it.
      Audio575682.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
      Audio575682.this.serviceBound = true;
      Audio575682.this.refreshPlaybackUi();
      // A paused track of this playlist restarts the blinking time label that marks the pause.
      if ((Audio575682.this.audioService != null) && (Audio575682.this.isPlayingCurrentPlaylist())
          && (Audio575682.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio575682.this.startBlinking();
      }
      if ((Audio575682.this.playlist != null) && (Audio575682.this.audioService != null)) {
        Playlist servicePlaylist = Audio575682.this.audioService.getPlaylist();
        // A non-empty service list that is the same playlist is adopted, so that both sides share
        // one current index and state; a different non-empty list is left as it is. A missing or
        // empty list in the service is replaced with the activity's.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Audio575682.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio575682.this.playlist = servicePlaylist;
            // playerType 0 and auto-resume off are set each time this screen hands the service a
            // playlist.
            Audio575682.this.audioService.playerType = 0;
            Audio575682.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio575682.this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio575682.this.audioService.setPlaylist(Audio575682.this.playlist);
          Audio575682.this.audioService.playerType = 0;
          Audio575682.this.audioService.setAutoResume(false);
        }
        // An explicit track from the launch intent takes precedence over the generic auto-play
        // request. Both flags are cleared so that a later reconnect does not play again.
        if (Audio575682.this.autoPlayTrack >= 0) {
          Audio575682.this.playTrack(Audio575682.this.autoPlayTrack);
          Audio575682.this.autoPlayTrack = -1;
          Audio575682.this.autoPlayPending = false;
        } else if (Audio575682.this.autoPlayPending) {
          Audio575682.this.playTrack(0);
          Audio575682.this.autoPlayPending = false;
        }
      }
      // Runs even without a playlist, so the shuffle and repeat buttons show the stored modes.
      Audio575682.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio575682.this.serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. Each connect opens the shared cache file, merges this
   * screen's own cache file into it, and starts a CacheSyncTask over the playlist's cache entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio575682.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      Audio575682.this.cacheBound = true;
      Audio575682.this.audioCacheService.openCacheFile("audio_cache.dat");
      Audio575682.this.audioCacheService.mergeCacheFile("Audio575682_cache.dat");
      // A new task for every connection; onStop cancels the previous one before the next onStart
      // binds again.
      Audio575682.this.cacheSyncTask = new CacheSyncTask();
      Audio575682.this.cacheSyncTask.activity = Audio575682.this;
      Audio575682.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio575682.this.cacheBound = false;
      Audio575682.this.cacheHelper = null;
    }
  };

  // Toggles the current time label on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run() {
      if (Audio575682.this.currentTimeView != null) {
        TextView view;
        int visibility;
        // View.INVISIBLE keeps the label's space so the controls do not shift while it blinks.
        if (Audio575682.this.blinkVisible) {
          view = Audio575682.this.currentTimeView;
          visibility = View.VISIBLE;
        } else {
          view = Audio575682.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        Audio575682.this.blinkVisible = !Audio575682.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second to move the seek bar and the current time label. It posts
   * itself again only while the service is playing, so it ends on pause or stop; refreshPlaybackUi
   * starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (Audio575682.this.audioService != null) {
        if (Audio575682.this.seekBar != null) {
          int position = Audio575682.this.audioService.getCurrentPosition();
          // -1 means the service has no position, and the label falls back to 0:00.
          if (position != -1) {
            Audio575682.this.seekBar.setProgress(position);
            Audio575682.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio575682.this.seekBar.setProgress(position);
            Audio575682.this.setCurrentTime("0:00");
          }
          if (Audio575682.this.audioService.isPlaying()) {
            Audio575682.this.seekBar.postDelayed(Audio575682.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. A title gets the non-empty artist, album and year in
   * parentheses, separated by commas. For title "Song", artist "Band", no album and year "1999"
   * this gives "Song (Band, 1999)"; with only album "Live" it gives "Song (Live)".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A shareable URI is appended after a space.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else if ((item.uri != null) && (item.uri.length() > 0)) {
        text = item.uri;
      }
    }
    // The result is always wrapped in R.string.listening_to, even for a null item.
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request, then either acts at once if WRITE_EXTERNAL_STORAGE is already granted, or
   * asks for the permission. It first shows an explanation dialog when the system says a rationale
   * should be shown. When the system prompt returns, onRequestPermissionsResult finishes the job
   * with the stored track index.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // On the positive button the fields stay set, because onRequestPermissionsResult reads
            // permissionTrackIndex when the system prompt returns.
            case DialogInterface.BUTTON_NEGATIVE:
              Audio575682.this.permissionRequestCode = -1;
              Audio575682.this.permissionTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio575682.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio575682.this.permissionRequestCode);
              return;
            default:
              Audio575682.this.permissionRequestCode = -1;
              Audio575682.this.permissionTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio575682.this.permissionRequestCode = -1;
            Audio575682.this.permissionTrackIndex = -1;
          }
        });
        return;
      }
      // The same request code is passed on, so onRequestPermissionsResult can map 1, 2 or 3 back
      // to the sound type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission is already granted. Codes 1, 2 and 3 map to ringtone, notification and alarm, and
    // any other code does nothing; both fields are reset afterwards because nothing stays pending.
    switch (requestCode) {
    case 1:
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis passed as
   * its MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
   * or ERROR broadcast.
   */
  private void loadPlaylistService(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.action.LOAD", null, this, Audio575682_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575682_playlist.json");
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * StreamStatus.empty() is compared by identity. For any other info, the stream title goes under
   * the item title after a blank line, and the summary lists status, current/unique, peak and max
   * listeners, and bitrate, one per line. status 0 shows as offline.
   */
  private void setTrackInfo(AudioItem item, StreamStatus info) {
    String summary;
    if ((info != null) && (info != StreamStatus.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getStreamTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
      summary = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    } else {
      this.trackInfoTitle = item.title;
      summary = "";
    }
    this.trackInfoShoutcast = summary;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called with the lookup result, possibly from a background callback. It forgets the pending
   * lookup at once and posts the UI work: close progress dialog 3, fill the fields, scroll to the
   * top and open dialog 2.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info)
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.uiHandler != null) {
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run() {
          // removeDialog, not dismissDialog, so the next lookup gets a fresh progress dialog from
          // onCreateDialog.
          Audio575682.this.removeDialog(3);
          Audio575682.this.setTrackInfo(item, info);
          Audio575682.this.trackInfoScrollY = 0;
          Audio575682.this.showingTrackInfo = true;
          Audio575682.this.showDialog(2);
          Audio575682.this.isNewStatusHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon dimmed with tintColor, and SHUFFLE shows it at full
   * defaultColor, keeping the drawable the button already has. Any other mode is drawn like
   * SEQUENTIAL.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.tintColor;
        break;
      case SHUFFLE:
        color = this.defaultColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's list and to the service's list, redraws the indicator, and
   * stores the mode name under PLAYLIST_MODE. The message is shown only when it is non-empty; menu
   * callers pass null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's list is shuffled only when its contents differ from the activity's list, or
    // when there is no activity list, so a list equal to the one just shuffled is not shuffled a
    // second time.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE)
          && ((this.playlist != null) ? !servicePlaylist.contentEquals(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit() writes to disk before returning.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon at full color, and
   * ALL_TRACKS shows the plain repeat icon at full color. Any other mode is drawn like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.tintColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.defaultColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.defaultColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Tells the service through setRepeatMode, then sets the local list's field, redraws the
   * indicator, and stores the name under REPEAT_MODE; the toast follows the same rule as in
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. Dismissal by
   * back press or touch outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows play or pause. Pause appears only when playing is true and the service holds this
   * screen's playlist, so playback of another list shows play here. Each button is looked up the
   * first time it is needed and then kept.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is unbound or the path is null or empty. Otherwise it asks the
   * service for the full cache path and checks for the file on disk; CacheSyncTask calls it from
   * its worker thread.
   */
  private boolean cacheFileExists(String path) {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(this.audioCacheService.getCachePath(path)).exists();
  }

  /**
   * True for any non-null URI that differs from lastStatusHtml; a null URI never counts as new.
   */
  private boolean isNewStatusHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastStatusHtml));
  }

  /**
   * Used when the app cannot yet write system settings. After the user agrees, it opens the
   * system's MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
   * onActivityResult continues with the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio575682.this.permissionRequestCode = -1;
          Audio575682.this.permissionTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev886230.app1016270"));
          Audio575682.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio575682.this.permissionRequestCode = -1;
          Audio575682.this.permissionTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio575682.this.permissionRequestCode = -1;
        Audio575682.this.permissionTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the current track when it is the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a connected service and a new list.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.dumpState();
        // Both callers assign this.playlist before calling, so it is the same object as
        // newPlaylist here. If the service's list does not match it, the current track is carried
        // over only when the service's list is the same playlist; otherwise the method returns and
        // the service keeps its own list.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only when the item at that index is the item
          // the service reports as current. Otherwise the current item is looked up in the new
          // list, first as an item and then by URI. For example, a track at index 4 of the old
          // list that now sits at index 2 yields index 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index the new list does not accept as valid leaves that list's current index as it
          // was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so savePlaybackState stores a state
        // that matches the player.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 0;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the text instead of queuing behind the old one.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets the full control color and the dimmed indicator color. A color of -1 means the text color
   * of the toolbar theme; if no theme resolves, the previous defaultColor stays. Transport buttons
   * and the labels get defaultColor and the mode indicators get tintColor, until a later
   * updateModeIndicators colors them by mode.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.defaultColor = color;
      }
    } else {
      this.defaultColor = color;
    }
    // tintColor starts equal to defaultColor and is dimmed only when a toolbar theme resolves.
    this.tintColor = this.defaultColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), this.defaultColor);
    }

    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.defaultColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.defaultColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.defaultColor);
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
   * telephony for ringtones. Each failure shows a long toast. soundType must be 1, 2 or 4, or
   * getSoundTypeName throws.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service gets the item, the playlist's folder and the RingtoneManager type. Its
          // results come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks up the total time label on first use and keeps it; if the view is missing, the call does
   * nothing.
   */
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Moves the list to index. When the adapter has an item there and the service is known, it hands
   * the list to the service and sends the service's play action with the index. Without an adapter
   * item or a service, only the index changes.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look the label up again.
      this.trackTitleView = null;
      // After a disconnect the service reference remains but the bind is gone. The play intent
      // itself is then used to bind again, and the redraw happens in onServiceConnected.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name: TYPE_ALARM to alarm_sound, TYPE_RINGTONE to
   * ringtone and TYPE_NOTIFICATION to notification_sound. Any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != RingtoneManager.TYPE_ALARM) {
      switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the label is missing, so the no_track checks and the saved
   * state follow the latest title.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager service. An empty list
   * carrying the key, the stored modes and the owner is set as the manager's current playlist
   * first. The EXPAND intent then names the four resource arrays, the JSON file and
   * save-after-expanding.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio575682_PlaylistManager.class);

    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio575682/playlist_1016270_886230_575682";
    builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    Audio575682_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575682_track_files);
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575682_track_titles);
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575682_track_descriptions);
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575682_track_types);
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575682_playlist.json");
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The toolbar shows progress until PLAYLIST_EXPANDED, or an ERROR broadcast with
    // ERROR_EXPANDING, hides it.
    updateRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its list. It then restores the
   * scroll position saved as listIndex and serves any pending auto-play.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.playlistView == null) {
      return;
    }
    if (this.playlistView.getAdapter() == null) {
      this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio575682));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist; a
        // pause on this same playlist is left as it is. For example, with AutoPlayTrack 3 and a
        // stopped service, track 3 plays; while this playlist is paused, nothing plays and the
        // request is dropped.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        // The request is dropped whether or not it played.
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Named preferences file for the shuffle and repeat modes, separate from the activity's own
   * getPreferences file that holds listIndex, playerState and currentTrack.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev886230.app1016270.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored REPEAT_MODE name, defaulting to OFF. The fallback to the playlist's or the
   * service's mode applies only when getPrefs returns null. Enum.valueOf throws
   * IllegalArgumentException if the stored string is not a RepeatMode name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Called from onPause and before a refresh. It stores the first fully visible row, or 0 when
   * there is none, and, given a playlist, its player state name and current index, all in the
   * activity's own preferences.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when a service is connected and holds the same playlist as this screen. Most
   * controls use it to tell whether the player is playing this list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 apps need no special grant to write system settings, so the method returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A null TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows the progress view on the refresh item now, or remembers the request until the menu is
   * created.
   */
  private void updateRefreshProgress() {
    boolean pending;
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(R.layout.refresh_progress);
      pending = false;
    } else {
      // The menu is not created yet; show the progress once it is.
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  /**
   * Zeroes the seek bar, looking it up if needed, and resets the current time label.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Removes the progress view and the deferred request, so a later menu shows the plain refresh
   * icon.
   */
  private void hideRefreshProgress() {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Redraws the control bar from the service. When the service holds this playlist, the seek bar
   * is enabled and, once the player is prepared, takes the duration as max and the current
   * position. Otherwise every control resets. The seek bar is looked up on each call because
   * onStop clears it.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when no real title is showing, so a title set
          // by a broadcast is not overwritten here.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String text;
          if (position != -1) {
            this.seekBar.setProgress(position);
            text = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTime(text);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // The once-a-second updater starts only while playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // A user drag seeks the player only while it still holds this playlist, but the time label
        // follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if ((fromUser) && (Audio575682.this.audioService != null)) {
              if (Audio575682.this.isPlayingCurrentPlaylist()) {
                Audio575682.this.audioService.seekTo(progress);
              }
              Audio575682.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayButtons(this.audioService.isPlaying());
        return;
      }
      // Without this playlist in the service, the controls return to idle: disabled seek bar at 0,
      // play button, 0:00 times, no_track title, no blinking, rows redrawn.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Makes the activity's list the manager's current playlist and asks the manager to write it to
   * the JSON file; a PLAYLIST_SAVED or ERROR broadcast follows.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.action.SAVE", null, this, Audio575682_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.FILENAME", "Audio575682_playlist.json");
    Audio575682_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Stops the blinker and forces the label visible, since a tick may have left it invisible.
   * Nothing is done before the label view has been found.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null)) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Takes both modes from preferences, not from the playlist.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions are ignored; any other tapped row plays.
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
   * Builds a row's menu only for a valid position. The group id names the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share), and the item id is the row position that
   * onContextItemSelected uses to find the track. Ringtone is offered only with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareContextEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio575682_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Class names of the possible parent screens, from the activity_000_classes array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the system screen that grants the write-settings permission.
    if (requestCode == 50) {
      // With the grant, the stored request moves on to the storage permission step; without it,
      // the request is dropped.
      if (canWriteSettings()) {
        if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1)) {
          requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play, pause and stop go to the service as intents. Previous and next
   * go to the service only when it holds this playlist; otherwise they just move the list's
   * current index and redraw the rows. The two indicators cycle the modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist index 0 is sent, and PLAYER_TYPE 0 matches the playerType set
          // above.
          intent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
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
  }

  /**
   * Dispatches a context menu choice by group id, with the item id as the track position. Groups 1
   * to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are cache and playback actions,
   * also handled here.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // -1 is not a row position, so the base class handles the choice.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Track info: the item is stored and dialog 3 shows progress, and onPrepareDialog for dialog 3
    // starts the lookup.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          item.type.isLiveStream();
          this.pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
    case 1:
      if (this.ringtoneEnabled) {
        // Setting a system sound needs the write-settings grant first and the storage permission
        // second; the stored code 1, 2 or 3 carries the sound type through both steps.
        if (canWriteSettings()) {
          requestStoragePermission(1, itemId);
          return true;
        }
        requestWriteSettingsPermission(1, itemId);
        return true;
      }
      break;
    case 2:
      if (this.notificationEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(2, itemId);
          return true;
        }
        requestWriteSettingsPermission(2, itemId);
        return true;
      }
      break;
    case 3:
      if (this.alarmEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(3, itemId);
          return true;
        }
        requestWriteSettingsPermission(3, itemId);
        return true;
      }
      break;
    case 4:
      if (this.shareContextEnabled) {
        Intent intent = null;
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            String text = buildNowPlayingText(item);
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      break;
    // Download and play: builds a play intent for this track and playlist, wraps it in a
    // PendingIntent, and gives it to the cache service to use after the download. Live streams and
    // items that cannot be cached fall through and are still reported as handled.
    case 11:
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
          // Each PendingIntent gets its own request code from IdGenerator.next(). PendingIntent
          // matching ignores extras, so play intents for different tracks sharing a code would
          // reuse the first one's track index.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_MANAGER_PREFIX", Audio575682_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.TITLE", title);
          }
          // The play intent also carries a PendingIntent that reloads the saved playlist file,
          // with its own request code.
          Intent loadIntent = Audio575682_PlaylistManager.createLoadIntent(this, "Audio575682_playlist.json");
          playIntent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoPlayIntent != null) {
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent that starts the service.
            if (this.audioCacheService != null) {
              this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Download only, with no play afterwards.
    case 12:
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
          if (this.audioCacheService != null) {
            this.audioCacheService.download(item.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", item.uri);
          downloadIntent.putExtra("com.mivorio.dev886230.app1016270.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    // Cancelling needs the bound cache service; there is no intent path for it.
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null)) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.audioCacheService.cancelDownload(item.uri);
          return true;
        }
      }
      break;
    // Both groups simply play the row.
    case 14:
    case 15:
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop act only when the row is the current track of the playlist the service holds,
    // so a menu opened on another row leaves the player alone.
    case 16:
      if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
        this.audioService.playerType = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
        this.audioService.playerType = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    // Restarts from the beginning. For the current track the player seeks to 0, and on both paths
    // the stored cache progress for the row's URI goes to 0. The rows are redrawn only if
    // something changed and an adapter exists.
    case 18:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
          this.audioService.playerType = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        } else if (this.audioCacheService != null) {
          this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = this.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Deletes the cached file, either directly or through a DELETE intent when the cache service
    // is not bound.
    case 19:
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          if (this.audioCacheService != null) {
            this.audioCacheService.delete(item.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev886230.app1016270.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev886230.app1016270.extra.FROM_URI", item.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    // Groups listed in the switch that leave it through break still report the choice as handled.
    return true;
  }

  /**
   * Builds the screen: inflates the control bar into its stub, wires the buttons, and sets up the
   * list. It restores the saved dialog and title state, reads any auto-play track from the intent,
   * and chooses how the playlist arrives. Binding and receivers wait for onStart.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio575682_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated view keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      // If inflation yields no view, the stub is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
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

    this.playlistView = findViewById(R.id.recycler);
    this.playlistView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getNameId(this);
    }
    boolean restoringTrackInfo;
    // restoringTrackInfo is true when the track info dialog was showing, or a lookup was pending,
    // when the state was saved.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastStatusHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;

    // While the manager is already loading or expanding, its broadcast will bring the list, so no
    // new request is sent.
    if (!Audio575682_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575682_track_types, R.array.Audio575682_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Normally a 24-hour max age (86400000 ms), but 0 while the track info dialog or its
        // lookup is being restored.
        loadPlaylistService(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // A playlist that is not expandable is built straight from the four resource arrays with
        // the stored modes, and shown at once.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio575682/playlist_1016270_886230_575682";
        Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio575682_track_files, R.array.Audio575682_track_titles,
            R.array.Audio575682_track_descriptions, R.array.Audio575682_track_types);
        resourceBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerName = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start the expandable flags are computed here; after recreation they came from
      // the bundle.
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575682_track_types, R.array.Audio575682_track_files);
      }
      if (Audio575682_PlaylistManager.isExpanding(this)) {
        updateRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

    // Records the display's rotation at creation.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info dialog built on the inflated audio_track_info view, and both of its
   * closing paths clear showingTrackInfo. Dialog 3 is the indeterminate progress shown during a
   * lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio575682.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio575682.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress cancels the running lookup and removes the dialog, so the next
      // lookup gets a new one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (Audio575682.this.pendingTask != null) {
            Audio575682.this.pendingTask.cancel(true);
            Audio575682.this.pendingTask = null;
            Audio575682.this.pendingTrackItem = null;
            Audio575682.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the options menu, keeps or removes the share and refresh items, and catches up on a
   * refresh progress request made before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible) {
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
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // updateRefreshProgress now finds the item, shows the progress view and clears the deferred
      // flag.
      if (this.startProgressWhenReady) {
        updateRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running lookup, drops the pending item, stops the blinker, and drops the service
   * reference before the base class tears down.
   */
  @Override
  protected void onDestroy()
  {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;
    // The paused time's blinking would go on posting for a screen that is gone.
    this.blinker.stop();
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the toolbar. Refresh saves the list position and re-expands the playlist. The repeat
   * items need a playlist. Share builds its text from the service when the player is prepared, and
   * otherwise from the list's current item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The position is saved first because the refresh replaces the adapter's list, and
      // refreshPlaylistAdapter then scrolls back to the saved listIndex.
      savePlaybackState();
      startPlaylistExpand();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // With a prepared service, the text is listening_to around the now-playing text, unless that
      // text is no_track, followed by the current item's shareable URI after a space.
      String text = "";
      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = this.audioService.getCurrentItem();
        if ((current != null) && (current.hasShareableUri())) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      // Empty text falls back to listening_to with the app's name.
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Saves the list position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    // onRetainCustomNonConfigurationInstance sets this flag, and each pause clears it.
    this.retainingInstance = false;
  }

  /**
   * Runs before each showing of a managed dialog. For dialog 2 it fills the sections from the
   * trackInfo fields; for dialog 3 it starts the lookup for pendingTrackItem, which ends in
   * showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or null title is replaced with track_has_no_title.
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
              ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown only when its text is non-empty,
        // otherwise set to GONE. setTrackInfo always clears artist, album and year, so those
        // sections stay hidden after it runs.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description text has been processed,
            // and the saved offset is restored against the new content.
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio575682.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Live streams get a stream status lookup when their URI differs from lastStatusHtml, and an
      // empty status otherwise. Assets are read through an AssetFileDescriptor, and any other item
      // is fetched by its URI.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewStatusHtml(item.uri)) {
            this.pendingTrackItem = item;
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio575682LookupCallback(this, item));
            this.pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          // StreamStatus.empty() makes setTrackInfo leave the status section blank.
          showTrackInfo(item, StreamStatus.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoListener listener = new Audio575682TrackInfoListener(this, item);
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          this.pendingTask = assetTask;
          try {
            String fileName = item.uri;
            // The playlist may not be back yet after a restart, and then no folder is known.
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            // The asset path is the playlist folder, a slash and the item URI, or the URI alone
            // when there is no folder.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if (this.uiHandler != null) {
              this.uiHandler.post(new Audio575682FallbackRunnable(this, item));
            }
            return;
          }
        }
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
        this.pendingTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item there is nothing to look up, so an error runnable is posted.
      if (this.uiHandler != null) {
        this.uiHandler.post(new Audio575682ErrorRunnable(this));
      }
    }
  }

  /**
   * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
   * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes a storage request from requestStoragePermission. On a grant for code 1, 2 or 3, the
   * stored track is set as ringtone, notification or alarm sound; a denial or an empty result only
   * clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared for every code, including those passed to the base class.
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * For an expandable playlist, returning from the stopped state reads the manager's stored
   * status. EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour max age, and
   * other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio575682_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistService(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what the track info dialog and the title need across recreation; onCreate reads the same
   * keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    bundle.putString("LastBad7Html", this.lastStatusHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is open. Otherwise the
    // key is left out and onCreate reads 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services, registers the local receivers and redraws the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Read again on every start.
    this.streamType = PodcastPreferences.getStreamType(this);
    // Binding starts only when no bind is active or in flight, so repeated onStart calls never
    // bind twice.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev886230.app1016270.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound on every stop.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null, and onStop unregisters it and sets
    // the field to null, so starts and stops stay paired.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1016270.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Draws from the current state; the full redraw after binding comes from onServiceConnected.
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart. An expandable list is saved first, unless the manager is already saving or
   * expanding.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio575682_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // The sync task is cancelled before unbinding because it uses audioCacheService from its
    // worker thread.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    unbindService(this.cacheConnection);
    this.cacheBound = false;
    // Unbinds when bound or when a bind is still in flight, so the connection is released in both
    // cases.
    if ((this.serviceBound) || (this.serviceBinding)) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The title view and seek bar are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }

  /**
   * A swatch other than -1 colors the control bar background. The text color then goes to
   * applyThemeColors, where -1 again means the toolbar theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    if (swatch != -1) {
      this.swatchColor = swatch;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev886230.app1016270.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev886230.app1016270.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED replace the playlist with the manager's
   * current one, apply the stored modes, reconcile it with the service and redraw. NOT_LOADED
   * starts an expansion from resources, and ERROR with ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the list is replaced: the service gets the new list only if it is bound
        // and holds no list, or the same playlist as the old one. For example, if the service is
        // playing another screen's list, updateService is false and that playback is left alone.
        if ((Audio575682.this.audioService == null)
            || ((Audio575682.this.audioService.getPlaylist() != null) && (!Audio575682.this.audioService.getPlaylist().isSamePlaylist(Audio575682.this.playlist)))) {
          updateService = false;
        }
        // The stored modes take precedence over whatever the loaded list carries.
        Playlist.RepeatMode repeatMode = Audio575682.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio575682.this.getShuffleMode();
        Playlist loaded = Audio575682_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio575682.this.playlist = loaded;
          Audio575682.this.playlist.repeatMode = repeatMode;
          Audio575682.this.playlist.shuffleMode = shuffleMode;
          Audio575682.this.syncServicePlaylist(Audio575682.this.playlist);
          Audio575682.this.refreshPlaylistAdapter();
          Audio575682.this.updateModeIndicators();
          // The loaded list is written back to the file right away.
          Audio575682.this.savePlaylist();
          if (updateService) {
            Audio575682.this.audioService.setPlaylist(Audio575682.this.playlist);
            Audio575682.this.audioService.playerType = 0;
          }
          Audio575682.this.refreshPlaybackUi();
          if ((Audio575682.this.audioService != null) && (Audio575682.this.isPlayingCurrentPlaylist())
              && (Audio575682.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio575682.this.startBlinking();
          }
        }
        return;
      }
      // No saved file could be used, so the list is rebuilt from resources.
      if ("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio575682.this.startPlaylistExpand();
        return;
      }
      // Handled like LOADED but without saving or redrawing the controls, and the refresh progress
      // ends even when no list came back.
      if ("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((Audio575682.this.audioService == null)
            || ((Audio575682.this.audioService.getPlaylist() != null) && (!Audio575682.this.audioService.getPlaylist().isSamePlaylist(Audio575682.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio575682.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio575682.this.getShuffleMode();
        Playlist expanded = Audio575682_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Audio575682.this.playlist = expanded;
          Audio575682.this.playlist.repeatMode = repeatMode;
          Audio575682.this.playlist.shuffleMode = shuffleMode;
          Audio575682.this.syncServicePlaylist(Audio575682.this.playlist);
          Audio575682.this.refreshPlaylistAdapter();
          Audio575682.this.updateModeIndicators();
          if (updateService) {
            Audio575682.this.audioService.setPlaylist(Audio575682.this.playlist);
            Audio575682.this.audioService.playerType = 0;
          }
        }
        Audio575682.this.hideRefreshProgress();
        return;
      }
      // Only ERROR reaches the status check; PLAYLIST_SAVED needs no action.
      if ((!"com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev886230.app1016270.Audio575682.PlaylistManager.broadcast.ERROR".equals(action))) {
        String status = intent.getStringExtra("com.mivorio.dev886230.app1016270.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio575682.this.hideRefreshProgress();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors player broadcasts onto the control bar, but only while the service holds this screen's
   * playlist; broadcasts about other playlists are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio575682.this.isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev886230.app1016270.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.STATE");
        intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
        // Preparing: shows the new title and the pause button, and resets the position to 0:00.
        case Preparing:
          if (Audio575682.this.audioService != null) {
            Audio575682.this.setTrackTitle(Audio575682.this.audioService.getNowPlayingText());
          }
          Audio575682.this.updatePlayButtons(true);
          Audio575682.this.stopBlinking();
          if (Audio575682.this.seekBar != null) {
            Audio575682.this.seekBar.setProgress(0);
          }
          Audio575682.this.setCurrentTime("0:00");
          break;
        // Stopped: resets the position, shows play, and blanks the title unless it already reads
        // no_track.
        case Stopped:
          Audio575682.this.resetProgress();
          Audio575682.this.updatePlayButtons(false);
          Audio575682.this.stopBlinking();
          if ((Audio575682.this.statusText != null) && (!Audio575682.this.statusText.equals(Audio575682.this.getString(R.string.no_track)))) {
            Audio575682.this.setTrackTitle("");
          }
          break;
        // Playing: the full redraw also restarts the once-a-second updater.
        case Playing:
          Audio575682.this.refreshPlaybackUi();
          Audio575682.this.updatePlayButtons(true);
          Audio575682.this.stopBlinking();
          break;
        // Paused: the current time blinks until play resumes or stops.
        case Paused:
          Audio575682.this.updatePlayButtons(false);
          Audio575682.this.startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after any state change.
        RecyclerView.Adapter adapter = Audio575682.this.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Moves the seek bar and time label to the broadcast position, or to 0 if the extra is
      // missing.
      if ("com.mivorio.dev886230.app1016270.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio575682.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev886230.app1016270.extra.SEEK_POSITION", 0);
          Audio575682.this.seekBar.setProgress(position);
          Audio575682.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      // Empty text shows no_track. Non-empty text is blanked while the service is stopped and a
      // real title is showing.
      if ("com.mivorio.dev886230.app1016270.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0)) {
          if ((Audio575682.this.audioService != null) && (Audio575682.this.audioService.getState() == AudioService.PlaybackState.Stopped)
              && (Audio575682.this.statusText != null)
              && (!Audio575682.this.statusText.equals(Audio575682.this.getString(R.string.no_track)))) {
            text = "";
          }
        } else {
          text = Audio575682.this.getString(R.string.no_track);
        }
        Audio575682.this.setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs nothing here; ERROR shows its message in the title label.
      if ((!"com.mivorio.dev886230.app1016270.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev886230.app1016270.broadcast.ERROR".equals(action))) {
        String message = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio575682.this.setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Set by the cache connection before execute(). Through it the task reads the activity's
     * playlist and service fields from the worker thread.
     */
    Audio575682 activity;

    /**
     * Walks the playlist off the UI thread, corrects the cache entries and returns whether any
     * changed. A downloaded flag is kept only when caching is enabled and the file exists; a
     * DOWNLOADED state without the flag is confirmed or reset to NONE. With a service bound it
     * also starts queued downloads and brings player-related states in line with the player.
     */
    @Override
    protected final Boolean doInBackground(Void[] params)
    {
      Playlist list = this.activity.playlist;
      boolean changed = false;
      if ((list != null) && (this.activity.audioCacheService != null)) {
        boolean storageReady = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // AudioItem.empty() is used for the current item when the service holds another
          // playlist.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each step, so onStop's cancel ends it early.
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // Example: an entry flagged downloaded whose file has been deleted gets
                // setDownloaded false, and the result becomes true.
                if (cacheItem.downloaded) {
                  if (!(storageReady && this.activity.cacheFileExists(cacheItem.path))) {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                  if (storageReady && this.activity.cacheFileExists(cacheItem.path)) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemState state = cacheItem.state;
                // A QUEUED entry starts downloading when auto-download is on and the item can be
                // cached. A PLAYING or STREAMING entry that is not the player's current item
                // becomes STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheItemState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                } else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING))
                    && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }
              // The player's current item gets STREAMING, PLAYING or PAUSED from the service; when
              // the player is neither playing nor paused, the entry is left as it is.
              if ((isCurrentPlaylist) && (isCurrentItem)) {
                CacheItem.CacheItemState newState;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheItemState.STREAMING;
                  } else {
                    newState = CacheItem.CacheItemState.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheItemState.PAUSED;
                }
                this.activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags and DOWNLOADED states are checked.
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageReady && this.activity.cacheFileExists(cacheItem.path)) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && this.activity.cacheFileExists(cacheItem.path)) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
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
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the UI thread and redraws the rows only if the task was not cancelled and something
     * changed.
     */
    @Override
    protected final void onPostExecute(Boolean result) {
      if ((!isCancelled()) && (result) && (this.activity.playlistView != null)) {
        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
