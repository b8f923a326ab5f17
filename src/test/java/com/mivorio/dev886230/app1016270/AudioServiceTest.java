/*
 * Drives AudioService directly through onStartCommand and checks the local broadcasts it sends
 * back, which the receiver registered in setUp turns into short strings in events. Robolectric
 * builds the service without starting it, and each test gives it the screen's playlist. Tests then
 * move the main looper's clock forward with idle so that simulated preparation (one second) and
 * track end (ten seconds) happen when the test wants them. Most assertions read last(), the newest
 * event, so the order of commands and idles matters: a command followed by idle(0) shows
 * Preparing, and only a later idle(PREPARE) shows Playing. Where the service starts other
 * services, the test pulls each started-service intent and hands it to the right instance itself.
 * tearDown resets ad fill, destroys the service, unregisters the receiver and clears the manager's
 * current playlist, so no state carries into the next test.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService commanded by the intents the player screens send, over the screen Audio575682's own
 * playlist. Robolectric's MediaPlayer is told that every data source holds a 10 s track that takes
 * a second to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the service uses; the receiver strips P + "broadcast."
     * from an action to get the event name.
     */
    private static final String P = "com.mivorio.dev886230.app1016270.";
    /**
     * Id carried by the in-memory playlist and by the saved one, so the service can match a PLAY
     * intent's PLAYLIST_ID against either.
     */
    private static final String PLAYLIST_ID = "Audio575682/playlist_1016270_886230_575682";
    /**
     * Milliseconds of simulated preparation; idling this long after a PLAY turns Preparing into
     * Playing.
     */
    private static final int PREPARE = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "STATE_CHANGED Preparing", "ERROR <message>" and so on. */
    private final List<String> events = new ArrayList<>();
    /**
     * An event is the action suffix plus the state, else the error message, with a seek position
     * overriding both. For example, POSITION_CHANGED carrying SEEK_POSITION 6000 becomes
     * "POSITION_CHANGED 6000", and PAUSED with no extras becomes just "PAUSED".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra(P + "extra.STATE");
            if (extra == null) {
                extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            // Checked with hasExtra rather than by value, so a seek to position 0 is still
            // recorded.
            if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            }
            events.add(intent.getAction().substring((P + "broadcast.").length()) + (extra != null ? " " + extra : ""));
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 10000 ms track that takes PREPARE ms to prepare; getDuration
        // and the end-of-track tests rely on these two numbers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, PREPARE));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR", "PAUSED"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // IntentFilter matching requires every category an intent carries to be in the filter, so
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but not started: each test delivers its intents to onStartCommand itself.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = screenPlaylist(app);
        // With the playlist already set, PLAY commands need no playlist id or load intent.
        service.setPlaylist(playlist);
    }

    /** The playlist the screen Audio575682 builds from its resource arrays. */
    static Playlist screenPlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // Keyed with PLAYLIST_ID so intents and the saved file in the download test refer to this
        // same list.
        builder.key = PLAYLIST_ID;
        return builder.addTracks(context, R.array.Audio575682_track_files, R.array.Audio575682_track_titles,
                R.array.Audio575682_track_descriptions, R.array.Audio575682_track_types).build();
    }

    @After
    public void tearDown() {
        InterstitialAd.setFillForTests(false);
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Audio575682_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Delivers a command as Android would deliver a started-service intent, then runs whatever is
     * due now on the main looper so the resulting broadcast is in events. An index of -2 leaves
     * out TRACK_INDEX entirely, for pause, stop, next and previous; any other value, including -1,
     * is sent.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Advances the main looper's clock, running the posted tasks and MediaPlayer callbacks that
     * fall due within the span.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Fails with an index exception if no broadcast has arrived yet.
     */
    private String last() {
        return events.get(events.size() - 1);
    }

    /** Plays a track and lets it prepare. */
    private void play(int index) {
        command(service.getPlayAction(), index);
        idle(PREPARE);
        assertEquals("STATE_CHANGED Playing", last());
    }

    @Test
    public void playShowsPreparingThenPlayingWithTheTrackTitle() {
        // Right after the command only preparation has begun, yet the title and the playlist's
        // state are already set.
        command(service.getPlayAction(), 0);
        assertEquals("STATE_CHANGED Preparing", last());
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Preparing, playlist.playerState);
        idle(PREPARE);
        assertEquals("STATE_CHANGED Playing", last());
        assertTrue(service.isPlaying());
        assertEquals(10000, service.getDuration());
        assertEquals(0, playlist.getCurrentIndex());
        // The notification opens the screen of the playlist, here a list without an owner name.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio575682.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseResumeAndStop() {
        play(0);
        // Three seconds of playback give the pause a position other than 0 to keep.
        idle(3000);
        command(service.getPauseAction(), -2);
        assertEquals("STATE_CHANGED Paused", last());
        int position = service.getCurrentPosition();
        idle(3000);
        // The position stays fixed while paused, even as the clock moves on by 3000 ms.
        assertEquals(position, service.getCurrentPosition());
        // The play button sends the current index: the paused track goes on where it was.
        command(service.getPlayAction(), 0);
        assertEquals("STATE_CHANGED Playing", last());
        // Resuming goes on from the paused position instead of restarting at 0.
        assertTrue(service.getCurrentPosition() >= position);
        command(service.getStopAction(), -2);
        assertEquals("STATE_CHANGED Stopped", last());
        assertNull(service.getCurrentItem());
        // After stop there is no current item, and the position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilFocusReturnsUnlessAutoResumeWasCancelled() {
        play(0);
        // The listener the service passed when it asked for audio focus on play.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turned off between the second loss and the gain, so that gain leaves the track paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        command(service.getNextAction(), -2);
        assertEquals("STATE_CHANGED Preparing", last());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getItem(1), service.getCurrentItem()));
        command(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getItem(0), service.getCurrentItem()));
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // Each idle(10000) lets the 10 s track run out, so the repeat mode set just before decides
        // what follows: ONE_TRACK prepares the same last index again, ALL_TRACKS wraps from the
        // last index to 0, and OFF stops with index -1.
        int lastIndex = playlist.size() - 1;
        play(lastIndex);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(10000);
        assertEquals(lastIndex, playlist.getCurrentIndex());
        assertEquals("STATE_CHANGED Preparing", last());

        // Lets the repeated track finish preparing, so it is playing when ALL_TRACKS takes over.
        idle(PREPARE);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(10000);
        assertEquals(0, playlist.getCurrentIndex());

        play(lastIndex);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(10000);
        assertEquals("STATE_CHANGED Stopped", last());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void seekMovesThePlayerAndTellsTheScreens() {
        play(0);
        // Paused, so that the position read is the one sought.
        command(service.getPauseAction(), -2);
        // Called directly rather than by intent; idle(0) delivers the POSITION_CHANGED broadcast.
        service.seekTo(6000);
        idle(0);
        assertEquals("POSITION_CHANGED 6000", last());
        assertEquals(6000, service.getCurrentPosition());
    }

    @Test
    public void downloadThenPlayIntentLoadsItsPlaylistThroughTheManagerAndPlaysTheTrack() throws Exception {
        // Saves the list under the file name the load intent uses, then clears the service's
        // playlist, so the PLAY intent can only get the list through Audio575682_PlaylistManager.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio575682_playlist.json");
        service.setPlaylist(null);
        int index = playlist.size() - 1;
        // Built as the screen's download-and-play menu entry builds it, but with a row the track no
        // longer has in the saved list: its title finds it.
        Intent play = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", PLAYLIST_ID);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio575682_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", playlist.getItem(index).title);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Audio575682_PlaylistManager.createLoadIntent(app, "Audio575682_playlist.json"), 0));
        // Sent through a PendingIntent so it is recorded as a started service, as a menu tap would
        // be; the loop below delivers it.
        PendingIntent.getService(app, IdGenerator.next(), play, 0).send();

        Service manager = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Each pass hands AudioService intents to the test's service and any other started intent
        // to a new manager. idle and sleep give work off the main thread time to finish, and the
        // 10 s wall-clock deadline stops the loop from hanging.
        while (!service.isPlaying()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                    service.onStartCommand(started, 0, 2);
                } else {
                    manager = Robolectric.buildService(Audio575682_PlaylistManager.class).create().get();
                    manager.onStartCommand(started, 0, 1);
                }
            }
            idle(100);
            Thread.sleep(5);
        }
        // Proves the playlist came through the manager and not from the service's own state.
        assertNotNull(manager);
        manager.onDestroy();
        assertEquals(PLAYLIST_ID, service.getPlaylist().id);
        // The last index, not the 0 sent, because the title picked the row.
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(playlist.getItem(index).title, service.getNowPlayingText());
    }

    @Test
    public void aPlayRequestWaitingForItsPlaylistTakesItWhenTheScreenExpandsIt() {
        service.setPlaylist(null);
        Intent play = new Intent("com.mivorio.dev886230.app1016270.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", PLAYLIST_ID);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Audio575682_PlaylistManager.createLoadIntent(app, "Audio575682_playlist.json"), 0));
        // There is no playlist yet, so this request has to wait until one with PLAYLIST_ID
        // appears.
        service.onStartCommand(play, 0, 2);

        // The screen's expand, as startPlaylistExpand sends it, runs before the load.
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.key = PLAYLIST_ID;
        // The seed is empty and only carries the id; the expand fills it from the resource arrays.
        Audio575682_PlaylistManager.setCurrentPlaylist(seed.build());
        String extra = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.";
        Intent expand = new Intent(Audio575682_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio575682_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio575682_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio575682_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio575682_track_types);
        // handleIntent runs the expand on the test thread; idle(PREPARE) then lets the waiting
        // request prepare its track.
        Robolectric.buildIntentService(Audio575682_PlaylistManager.class, expand).create().handleIntent().destroy();
        idle(PREPARE);

        assertTrue(service.isPlaying());
        assertEquals(Audio575682_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // Row 1 of the expanded list is "Episode 2".
        assertEquals("Episode 2", service.getNowPlayingText());
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndResumesItWhenClosed() {
        // A started activity for the interstitial helper to show its ad on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        play(0);
        InterstitialAd.setFillForTests(true);
        InterstitialHelperBase ads = AdLoader.getInterstitialHelper(activity);
        ads.initializeInterstitial(activity);
        assertTrue(ads.showInterstitial(activity));
        // Showing the ad starts the service with a pause request, which is delivered here by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle(0);
        assertEquals("PAUSED", last());
        assertTrue(service.isPaused());

        InterstitialAd.closeForTests();
        // Kept so the same resume request can be sent again at the end.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        service.onStartCommand(resume, 0, 3);
        idle(0);
        assertEquals("STATE_CHANGED Playing", last());

        // Only the item the ad paused is resumed: after a change of track the request does nothing.
        command(service.getNextAction(), -2);
        idle(PREPARE);
        command(service.getPauseAction(), -2);
        // The same resume request after a track change and a user pause leaves the track paused.
        service.onStartCommand(resume, 0, 4);
        assertTrue(service.isPaused());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsPlaybackAndReportsTheError() {
        play(0);
        // A one-track playlist whose asset file does not exist.
        Playlist.Builder builder = new Playlist.Builder(PLAYLIST_ID, null);
        service.setPlaylist(builder.addTracks(new String[] {"missing.mp3"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"asset"}).build());
        command(service.getPlayAction(), 0);
        // Stopped is broadcast just before the error, so it is the second-to-last event.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
        assertEquals("ERROR " + app.getString(R.string.error_unable_to_play, "Missing"), last());
        assertTrue(service.isStopped());
    }
}
