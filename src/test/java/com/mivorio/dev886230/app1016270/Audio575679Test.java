/*
 * Drives the Audio575679 player screen under Robolectric, with ServiceHost standing in for
 * Android's service binding. It checks the screen's list, playback, the track-info dialog, and a
 * playlist save and load through Audio575679_PlaylistManager. setUp builds the screen and has the
 * host deliver pending service work before it reads the adapter. tearDown destroys the screen,
 * closes the host and clears the manager's static current playlist, so no state carries into the
 * next test.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The fifth player screen, Audio575679, with ServiceHost playing Android's part for its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio575679Test {
    /**
     * The save intent and the load intent must use the same file name, and the screen's re-save is
     * expected to repeat it.
     */
    private static final String FILE = "Audio575679_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio575679> controller;
    private Audio575679 screen;
    private PlaylistAdapter rows;

    @Before
    public void setUp() throws Exception {
        // The host exists before the screen is built, so deliver() can then run the service work
        // queued during the screen's setup.
        host = new ServiceHost(app);
        controller = Robolectric.buildActivity(Audio575679.class).setup();
        screen = controller.get();
        host.deliver();
        rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
        // The current playlist is static on the manager, so it is reset here or it would leak into
        // the next test.
        Audio575679_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithItsList() {
        assertEquals("Player 575679", screen.getTitle().toString());
        assertEquals(3, rows.getItemCount());
        assertEquals("Chime", rows.getItem(0).title);
        // Three rows are expected, with the live stream last.
        assertTrue(rows.getItem(2).type.isLiveStream());
    }

    @Test
    public void aTappedTrackPlays() throws Exception {
        // Selecting row 0 queues the play request with the host. deliver() runs it, and idling the
        // main looper for 100 ms gives the service time to start before the checks.
        screen.onItemSelected(0);
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheGenreOfATaggedAsset() throws Exception {
        // Robolectric keys metadata by data source. The transform names a descriptor by its
        // offset, so the retriever the screen opens on the same asset matches the DataSource built
        // here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio575679/chime.wav");
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // Item 0 in group 6 is the context-menu entry this test uses to request info for the first
        // track. The screen's infoTask field then exposes the running task.
        RoboMenuItem entry = new RoboMenuItem(0);
        entry.setGroupId(6);
        screen.onContextItemSelected(entry);
        AsyncTask<?, ?, ?> task = screen.infoTask;
        // The task runs off the main thread, so the loop alternates 10 ms sleeps with idling the
        // main looper. That lets its result be posted, for at most about 10 seconds.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(screen.trackInfoReady);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime", text(info, R.id.title_text));
        // A genre of Ambient and a year of 2019 are both tagged, yet the dialog's year row shows
        // Genre and Ambient.
        assertEquals("Genre", text(info, R.id.year_heading));
        assertEquals("Ambient", text(info, R.id.year_text));
    }

    @Test
    public void itsPlaylistManagerSavesAndLoadsTheListTheScreenShows() throws Exception {
        // The screen's own list, which it handed to the audio service on connecting.
        Playlist saved = host.service(AudioService.class).getPlaylist();
        // Same instance, not an equal copy: the service holds the very item objects the adapter
        // shows.
        assertSame(saved.getItem(0), rows.getItem(0));
        Audio575679_PlaylistManager.setCurrentPlaylist(saved);
        run(new Intent(Audio575679_PlaylistManager.getActionSave()).putExtra(Audio575679_PlaylistManager.getExtraFileName(), FILE));
        Audio575679_PlaylistManager.setCurrentPlaylist(null);

        // The load the screen hands the audio service; the screen takes the list it brings back.
        run(Audio575679_PlaylistManager.createLoadIntent(app, FILE));
        Playlist loaded = Audio575679_PlaylistManager.getCurrentPlaylist();
        // Loading yields a new Playlist object that matches the saved one in identity and content,
        // and the adapter now shows its items.
        assertNotSame(saved, loaded);
        assertTrue(saved.isSamePlaylist(loaded) && saved.contentEquals(loaded));
        assertSame(loaded.getItem(0), rows.getItem(0));
        // and asks its manager to save it again
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(Audio575679_PlaylistManager.getActionSave(), save.getAction());
        assertEquals(FILE, save.getStringExtra(Audio575679_PlaylistManager.getExtraFileName()));
    }

    /** Hands the intent to a new manager's worker method, then delivers its broadcasts. */
    private static void run(Intent intent) {
        // handleIntent runs the IntentService worker on the test thread, and idling the looper
        // then delivers the broadcasts it sent.
        Robolectric.buildIntentService(Audio575679_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
