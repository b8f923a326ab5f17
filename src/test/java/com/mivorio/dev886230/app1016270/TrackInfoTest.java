/*
 * Tests Audio575693's track info flow: dialog 3 starts infoTask, and when the task finishes the
 * screen sets showingTrackInfo and shows the info dialog. Live items point at a local HttpServer
 * whose /7.html handler counts requests, records the User-Agent and can block on a latch, then
 * replies with the current code and page. The handler runs on a server thread, so those fields are
 * volatile and each test sets them before it starts the fetch. Remote tags come from
 * ShadowMediaMetadataRetriever. awaitInfo polls the task until it is FINISHED while idling the
 * main looper, because its result is posted back there.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Track info" from a screen's context menu: dialog 3 runs the fetch, dialog 2 shows the result.
 * Live streams are served by a SHOUTCAST-like status page on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the test thread and read on the server's handler thread, so each value must be
     * set before the request is made.
     */
    private volatile int code = 200;
    private volatile String page = "";
    private volatile String userAgent;
    /**
     * Count of one: once counted down it stays open, so later held requests pass straight through.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private volatile boolean hold;
    private ServiceHost host;
    private ActivityController<Audio575693> controller;
    private Audio575693 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; live() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                if (hold) {
                    // Waits at most ten seconds, then answers anyway, so a test that never
                    // releases the latch cannot hang the server forever.
                    answer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Audio575693.class).setup();
        screen = controller.get();
        // Runs the work that setup posted to the main looper before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Releases a handler blocked in await before stopping the server, so that stop does not
        // wait on it.
        answer.countDown();
        server.stop(0);
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void liveStreamShowsTheStatusLineOfItsServer() throws Exception {
        // Fields after the leading numbers: 12 current listeners, 40 peak, 100 maximum, 9 unique,
        // 128 kbps. Everything after the sixth comma is the song, comma included; the second
        // field, 1, appears in no assertion.
        page = "<html><head></head><body>12,1,40,100,9,128,Song, with a comma</body></html>";
        Dialog info = showTrackInfo(live("/stream"));

        String newLine = System.getProperty("line.separator");
        assertEquals("Live radio" + newLine + newLine + "Song, with a comma", text(info, R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 40"
                + newLine + "Maximum listeners: 100" + newLine + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertTrue(userAgent.contains("Mozilla"));
    }

    @Test
    public void streamWithoutStatusLineIsRememberedAndNotAskedAgain() throws Exception {
        // A 404 gives no status line, and the screen records the stream in lastBadHtml.
        code = 404;
        AudioItem missing = live("/missing");
        showTrackInfo(missing);
        assertEquals(missing.uri, screen.lastBadHtml);
        // A page from another kind of server holds no status line.
        code = 200;
        page = "<html><body>Icecast Streaming Media Server</body></html>";
        AudioItem other = live("/other");
        Dialog info = showTrackInfo(other);
        assertEquals(other.uri, screen.lastBadHtml);
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Only two requests are counted, the 404 and the first ask for other, because a stream
        // recorded in lastBadHtml is not fetched again.
        info = showTrackInfo(other);
        assertEquals(2, requests.get());
        assertEquals("Live radio", text(info, R.id.title_text));
    }

    @Test
    public void remoteTagsReachTheInfoDialog() throws Exception {
        // Metadata is keyed on the exact source, so the tags reach only an item whose remote URI
        // matches this string.
        tag(DataSource.toDataSource("https://files.example.invalid/audio575693/morning.mp3"), "Early Birds", "Dawn", "2021");

        assertTags(showTrackInfo(1), "Morning", "Early Birds", "Dawn", "2021");
    }

    @Test
    public void missingAssetShowsTitleAndDescription() throws Exception {
        // A missing asset still yields a dialog with its title and description, with the artist
        // row hidden.
        Dialog info = showTrackInfo(new AudioItem("gone.wav", "Gone", "Not in the package.", AudioItem.TrackType.ASSET));

        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not in the package.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // Keeps the request open so the cancel lands while the fetch is still running.
        hold = true;
        screen.pendingItem = live("/stream");
        screen.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> task = screen.infoTask;
        // Waits up to about ten seconds, in 10 ms steps, for the request to reach the server.
        for (int i = 0; i < 1000 && requests.get() == 0; i++) {
            Thread.sleep(10);
        }
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);

        // After release the task finishes with a valid page; the latest dialog is still the
        // progress dialog, so a cancelled fetch opens no info dialog.
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        answer.countDown();
        finish(task);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    private AudioItem live(String path) {
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path, "Live radio",
                "The live stream.", AudioItem.TrackType.LIVE);
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Dialog info, String title, String artist, String album, String year) {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
    }

    /** Picks "Track info" for the playlist row at position, as a user does. */
    private Dialog showTrackInfo(int position) throws Exception {
        RoboMenuItem entry = new RoboMenuItem(position);
        // The test relies on group 6 being the track info entry, with the item id as the playlist
        // position.
        entry.setGroupId(6);
        screen.onContextItemSelected(entry);
        return awaitInfo();
    }

    private Dialog showTrackInfo(AudioItem item) throws Exception {
        screen.pendingItem = item;
        screen.showDialog(3);
        return awaitInfo();
    }

    private Dialog awaitInfo() throws Exception {
        AsyncTask<?, ?, ?> task = screen.infoTask;
        // infoTask is null when no fetch was started; then only the main looper is idled.
        if (task != null) {
            finish(task);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, idling the looper each time so the task's result posted from
        // its background thread can run.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with that id, or if the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
