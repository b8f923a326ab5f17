/*
 * Runs the same four scenarios against five manager classes, each named and paired with a setter
 * and getter for its static playlist. Each intent goes to a freshly built Robolectric
 * IntentService whose class is found from that name. A receiver registered for five actions under
 * the manager's prefix records every broadcast as the action's tail plus any STATUS extra. The
 * tests then compare that sequence. Because the static playlist outlives each test instance, it is
 * cleared both before and after every test.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the five playlist managers run by its intents, as the screens send them: LOAD, EXPAND,
 * SAVE and CANCEL, with the results read from its local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys share one prefix across all managers, unlike the actions, whose prefix
     * includes the manager's name.
     */
    private static final String EXTRA = "com.mivorio.dev886230.app1016270.PlaylistManager.extra.";
    /**
     * Resolved with getFileStreamPath into the app's files folder. SAVE writes it and LOAD reads
     * it back.
     */
    private static final String FILE = "playlist.json";
    /**
     * This screen's arrays are the ones expandIntent sends, so the seed's id must survive
     * expansion unchanged.
     */
    private static final String FEED_KEY = "Audio575682/playlist_1016270_886230_575682";

    /**
     * Each run is labelled by the row's first value, the manager name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The casts give each method reference a target type, which an Object[] element cannot
        // supply.
        return Arrays.asList(new Object[][] {
            {"Audio575679", (Consumer<Playlist>) Audio575679_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio575679_PlaylistManager::getCurrentPlaylist},
            {"Audio575682", (Consumer<Playlist>) Audio575682_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio575682_PlaylistManager::getCurrentPlaylist},
            {"Audio575693", (Consumer<Playlist>) Audio575693_PlaylistManager::setLastPlaylist,
                (Supplier<Playlist>) Audio575693_PlaylistManager::getLastPlaylist},
            {"Audio575694", (Consumer<Playlist>) Audio575694_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio575694_PlaylistManager::getCurrentPlaylist},
            {"Audio575700", (Consumer<Playlist>) Audio575700_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio575700_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // 10 is the length of "broadcast.". For example, "...PlaylistManager.broadcast.ERROR"
            // with STATUS CANCELLED_LOADING is recorded as "ERROR CANCELLED_LOADING".
            String action = intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10);
            broadcasts.add(status != null ? action + " " + status : action);
        }
    };

    public PlaylistManagerTest(String name, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.name = name;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() {
        // Starts from no current playlist, so an earlier test cannot leak its list into this one.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five actions are recorded, so any other broadcast leaves the expected lists
        // unchanged.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the manager's current list outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        setCurrent.accept(null);
    }

    @Test
    public void loadsASavedPlaylistOnlyWhileFresh() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio575693/playlist_1016270_886230_575693";
        Playlist saved = builder.addTracks(app, R.array.Audio575693_track_files, R.array.Audio575693_track_titles,
            R.array.Audio575693_track_descriptions, R.array.Audio575693_track_types).build();
        // The built list has to be the current one for SAVE to write it. It is cleared afterwards
        // so that LOAD must read it back from the file.
        setCurrent.accept(saved);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        setCurrent.accept(null);

        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // Both checks are needed: isSamePlaylist goes by identity and contentEquals by rows.
        assertTrue(saved.isSamePlaylist(getCurrent.get()) && saved.contentEquals(getCurrent.get()));
        // The preferences name is the prefix without its trailing dot, for example
        // "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager".
        assertEquals("FRESH", app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0)
            .getString("STATUS", null));

        // Older than the default day, or saved in the future: stale.
        for (long age : new long[] {25 * 3600000L, -3600000L}) {
            File file = app.getFileStreamPath(FILE);
            // Only the timestamp field is rewritten; the rest of the saved JSON stays as SAVE
            // wrote it.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - age);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        }
        // A file that was never written is reported as NOT_FOUND rather than as a load error.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "absent.json"));
        // The first entry comes from the SAVE above, before any LOAD runs.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
            "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
    }

    @Test
    public void expandsTheFeedIntoItsEpisodesAndSaves() {
        // The seed has the feed screen's key and SHUFFLE but no tracks, so every track checked
        // below comes from the expansion.
        setCurrent.accept(seed(FEED_KEY));
        run(expandIntent());

        Playlist expanded = getCurrent.get();
        assertEquals(FEED_KEY, expanded.id);
        // The seed's shuffle mode is kept through expansion.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(4, expanded.size());
        assertEquals("Episode 2", expanded.getItem(1).title);
        assertEquals("https://podcast.example.invalid/audio575682/episode1.mp3", expanded.getUri(2));
        assertTrue(expanded.getItem(2).isCacheable());
        assertTrue(expanded.getItem(3).type.isLiveStream());

        setCurrent.accept(null);
        // SAVE_AFTER_EXPANDING has already written FILE, so this LOAD reads back what the
        // expansion produced, not a SAVE made by the test.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertTrue(expanded.isSamePlaylist(getCurrent.get()) && expanded.contentEquals(getCurrent.get()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void cancelStopsTheQueuedJobs() {
        setCurrent.accept(seed(FEED_KEY));
        for (Intent job : new Intent[] {intent("LOAD").putExtra(EXTRA + "FILENAME", FILE), expandIntent()}) {
            // The service is created but its job is not yet run, so the CANCEL sent next arrives
            // while the job is still queued.
            IntentServiceController<? extends IntentService> service = controller(job).create();
            // CANCEL is passed through onStartCommand, as the platform would deliver a second
            // start, before handleIntent runs the queued job.
            service.get().onStartCommand(intent("CANCEL"), 0, 1);
            service.handleIntent().destroy();
        }
        // The broadcasts from both cancelled jobs are delivered only here, which is why the test
        // checks them afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
        // Neither the load nor the expansion replaced the trackless seed.
        assertEquals(0, getCurrent.get().size());
    }

    @Test
    public void reportsWhatFails() throws Exception {
        // With no current playlist after setUp, this expansion fails, and the SAVE that follows
        // has nothing to write.
        run(expandIntent());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The feed is looked for in the seed's own folder, which has none.
        setCurrent.accept(seed("Audio575693/playlist_1016270_886230_575693"));
        run(expandIntent());
        // Overwrites the file with truncated JSON so that the read fails while parsing rather than
        // as a missing file.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING",
            "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
        // A playlist is still current after the failed load, but it has no current item.
        assertNull(getCurrent.get().getCurrentItem());
    }

    /**
     * Returns a playlist with the given key and SHUFFLE but no tracks.
     */
    private Playlist seed(String key) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = key;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    private String prefix() {
        // For example, Audio575693 gives
        // "com.mivorio.dev886230.app1016270.Audio575693.PlaylistManager.".
        return "com.mivorio.dev886230.app1016270." + name + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action);
    }

    private Intent expandIntent() {
        // Whatever manager is under test, the arrays are always Audio575682's, and saving after
        // expanding is switched on.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio575682_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio575682_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio575682_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio575682_track_types)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private IntentServiceController<? extends IntentService> controller(Intent intent) {
        try {
            // Builds the class name from the package and the manager name, for example
            // "...app1016270.Audio575679_PlaylistManager".
            return Robolectric.buildIntentService(
                Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager")
                    .asSubclass(IntentService.class), intent);
        } catch (ClassNotFoundException e) {
            // A missing manager class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** Hands the intent to a new manager's worker method, then delivers its broadcasts. */
    private void run(Intent intent) {
        controller(intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
