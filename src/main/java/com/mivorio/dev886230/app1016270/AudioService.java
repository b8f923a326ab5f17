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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of the playlist it is given, one MediaPlayer at a time: assets from the
 * playlist's folder, downloaded files from the cache, other remote files and live streams by URL.
 * The player screens bind it for its state and command it with started intents; it tells them of
 * every change through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev886230.app1016270.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";

    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the static hooks the playlist managers call from their worker
     * threads. Set in onCreate and cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The player type of the screen that commands the service, as sent in the PLAYER_TYPE extra and
     * echoed in STATE_CHANGED.
     */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifiLock;
    private MediaPlayer player;

    // Read by the screens' cache sync on a worker thread, hence volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;

    private String nowPlayingText;

    /** Set when a pause arrives while the track is still preparing: it is then left paused. */
    private boolean pauseWhenPrepared;

    /** The service may restart playback on its own: after a passing loss of audio focus. */
    private boolean autoResume;

    // A play request that waits for its playlist to be loaded by the playlist manager.
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver loadFailedReceiver;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume) {
                    autoResume = false;
                    resume();
                }
            } else if (state == PlaybackState.Playing) {
                pause();
                // Only a passing loss gives the track back when focus returns.
                autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Called by a playlist manager on its worker thread with each playlist it loads. A play request
     * waiting for that playlist adopts it and plays.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with each playlist it expands. As on load,
     * a play request waiting for that playlist adopts it and plays.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    /**
     * The asset path of an item: its uri inside the playlist folder, or the bare uri without one.
     */
    static String getAssetPath(String folder, String uri) {
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
    }

    /**
     * The downloaded file of a remote uri in the shared cache, or null when there is none.
     */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cache != null) && (cache.isCached(uri))) {
            String path = cache.getPath(uri);
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        wifiLock.setReferenceCounted(false);
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Screens bind with START or with the PLAY intent they also start; either way the action is
        // handled only by onStartCommand.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // Any command cancels a start the service would have made on its own.
        setAutoResume(false);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            Playlist list = playlist;
            if ((playlistId != null) && (loadIntent != null) && ((list == null) || (!playlistId.equals(list.id)))) {
                requestPlaylist(playlistId, index, title, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                list.previous();
                prepareIndex(list.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                list.advance(Playlist.AdvanceMode.MANUAL);
                prepareIndex(list.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // An interstitial is about to show. A track still preparing counts as playing, so the
            // ad is not talked over once it is ready.
            if ((state == PlaybackState.Playing) || ((state == PlaybackState.Preparing) && (!pauseWhenPrepared))) {
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                // No category: the interstitial helper's filter names none.
                broadcastManager.sendBroadcast(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // The user may have changed track or stopped while the ad showed.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (AudioItem.areSame(currentItem, item)) {
                resume();
            }
        }
        if ((state == PlaybackState.Stopped) && (pendingPlaylistId == null)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        setAutoResume(false);
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The playlist the service plays: the very instance it was given, so the screens share its
     * current index and player state.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list without copying it and without touching playback; the caller has already set
     * its current index and player state. A list it replaces no longer plays, so it shows stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if ((this.playlist != null) && (this.playlist != playlist)) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /**
     * The item loaded in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when unknown or live.
     */
    public int getDuration() {
        return (isPrepared() && (!isLive())) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared() && (!isLive())) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is prepared, so its duration, position and now-playing text are valid.
     */
    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * The current item plays from the network rather than from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * With false, cancels any start the service would make on its own: a resume when audio focus
     * returns, or a play request waiting for its playlist to load.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        if (!autoResume) {
            pendingPlaylistId = null;
            if (loadFailedReceiver != null) {
                broadcastManager.unregisterReceiver(loadFailedReceiver);
                loadFailedReceiver = null;
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return ((list != null) && (list.repeatMode != null)) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return ((list != null) && (list.shuffleMode != null)) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The track ended: the playlist moves on by its repeat and shuffle modes, and playback stops
     * when it has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list == null) {
            stop();
            return;
        }
        list.advance(Playlist.AdvanceMode.AUTOMATIC);
        prepareIndex(list.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Remembers the request, asks the playlist's manager to load it, and waits for onPlaylistLoaded.
     * A manager that cannot load it ends the wait.
     */
    private void requestPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setAutoResume(false);
                    if (state == PlaybackState.Stopped) {
                        stopSelf();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            setAutoResume(false);
        }
    }

    private void playlistLoaded(Playlist loaded) {
        if ((pendingPlaylistId != null) && (pendingPlaylistId.equals(loaded.id))) {
            int index = pendingIndex;
            String title = pendingTitle;
            setAutoResume(false);
            playlist = loaded;
            play(index, title);
        }
    }

    /**
     * Plays the item at index; -1 means the loaded item when the list holds it, else the first. The
     * loaded item goes on where it is. A title names the wanted track when the list may have been
     * reordered since the index was taken.
     */
    private void play(int index, String title) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if ((title != null) && (list.isValidIndex(index)) && (!title.equals(list.getItem(index).title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if (index == -1) {
            index = Math.max(list.indexOf(currentItem), 0);
        }
        if ((state != PlaybackState.Stopped) && (AudioItem.areSame(list.getItem(index), currentItem))) {
            resume();
        } else {
            prepareIndex(index);
        }
    }

    private void prepareIndex(int index) {
        Playlist list = playlist;
        if ((list == null) || (!list.isValidIndex(index))) {
            stop();
            return;
        }
        list.setCurrentIndex(index);
        prepare(list.getItem(index));
    }

    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        pauseWhenPrepared = false;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                Playlist list = playlist;
                AssetFileDescriptor fd = getAssets().openFd(getAssetPath((list != null) ? list.folder : null, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                String path = getCachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (Exception e) {
            fail();
            return;
        }
        if (streaming) {
            wifiLock.acquire();
        }
        // The title is set before Preparing goes out, because the screens read it then.
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(textIntent);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = false;
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        pauseWhenPrepared = false;
        nowPlayingText = getString(R.string.no_track);
        audioManager.abandonAudioFocus(focusListener);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /**
     * The track cannot be played: playback stops, and the screens show why. Stopped goes out first,
     * because it blanks the title the error message is shown in.
     */
    private void fail() {
        String message = getString(R.string.error_unable_to_play, nowPlayingText);
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        wifiLock.release();
    }

    private boolean isLive() {
        AudioItem item = currentItem;
        return (item != null) && (item.type != null) && (item.type.isLiveStream());
    }

    /**
     * One STATE_CHANGED per transition. The service runs in the foreground while it prepares or
     * plays, keeps its notification while paused, and drops it when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.notification_play : R.string.notification_pause),
                        commandIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), commandIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop), commandIntent(ACTION_STOP));
        Playlist list = playlist;
        if (list != null) {
            // Opens the screen that owns the playlist, which reads and ignores fromNotification. A
            // list a manager rebuilt carries no owner; its folder is named after its screen.
            String owner = (list.ownerName != null) ? list.ownerName : getPackageName() + "." + list.folder;
            Intent intent = new Intent().setClassName(this, owner).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private PendingIntent commandIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
