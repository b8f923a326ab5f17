/*
 * Exercises AudioCacheService and FileDownloader against a local com.sun HttpServer: download,
 * play on completion, errors, cancelling, deleting, and saving, loading and merging the cache
 * file. No service runs by itself. runUntil takes each started intent from the shadow application,
 * creates the service class it names on first use and calls onStartCommand. It then idles the main
 * looper until a condition over the recorded local broadcasts holds. The server answers any .mp3
 * as audio except page.mp3, which it sends as HTML. It holds slow.mp3 after its first kilobyte
 * until the release latch opens.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev886230.app1016270.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache run by intents: every service the app starts is handed its intent as the
 * system would, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * (5 << 20) / 2 is 2,621,440 zero bytes, sent as a first 1024 bytes and then the rest, so a
     * slow response can be held part way.
     */
    private static final byte[] AUDIO = new byte[(5 << 20) / 2];
    /**
     * Every action and extra key below is built from this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev886230.app1016270.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened once per test, by a test or by tearDown, to let a held slow response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keeps every matching local broadcast in arrival order, so received() can search them by
     * action.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 asks the system for a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held slow response tie up one thread while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/page.mp3")) {
                // page.mp3 is checked before the .mp3 branch so that an .mp3 name can still arrive
                // as text/html and be refused by content type.
                respond(exchange, "text/html", new byte[100], false);
            } else if (path.endsWith(".mp3")) {
                respond(exchange, "audio/mpeg", AUDIO, path.equals("/slow.mp3"));
            } else {
                // A length of -1 means no body, so missing.ogg gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // Covers every FileDownloader and AudioCache broadcast the tests wait on. The default
        // category is added so broadcasts that carry CATEGORY_DEFAULT still match.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created by hand and registered by class name, so runUntil routes later intents to this
        // same instance.
        cache = start(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so every receiver is taken off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service controllers are not kept, so each service is destroyed by calling onDestroy
        // directly.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Frees any server thread still holding a slow response.
        release.countDown();
        server.stop(0);
        // The cache map for this file name is kept statically by AudioCacheService, so it is
        // cleared for the next test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * Sends the audio bytes; a slow response stops after the first kilobyte until release opens.
     */
    private void respond(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared first, so the client sees the real Content-Length,
        // 2,621,440, even while a slow body is held.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, 1024);
            out.flush();
            if (slow) {
                try {
                    // The wait is bounded at 10 seconds, after which the rest is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // When interrupted, the rest is never written, so the client sees a body
                    // shorter than declared.
                    return;
                }
            }
            out.write(body, 1024, body.length - 1024);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private <T extends Service> T start(Class<T> type) {
        // Keyed by class name, which is what runUntil reads from each intent's component.
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        return service;
    }

    /**
     * Delivers every started service intent, and the main thread's queue, until done holds.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Twenty seconds overall; the assert fails the test instead of letting it loop forever.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent intent;
            // The queue is drained on each pass, since handling one intent may start further
            // services.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null) {
                    service = start(Class.forName(name).asSubclass(Service.class));
                }
                // Each delivery uses flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling runs posted main-thread work and broadcast delivery, and the short sleep
            // gives the HTTP and worker threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Matches either the source URI or the file name extra. Download broadcasts carry the URI,
     * while the cache-file SAVED and LOADED ones carry the name.
     */
    private BooleanSupplier hasBroadcast(String action, String uri) {
        return () -> {
            for (Intent intent : received(action)) {
                if (uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI")) || uri.equals(intent.getStringExtra(PREFIX + "extra.FILENAME"))) {
                    return true;
                }
            }
            return false;
        };
    }

    private void download(String uri) throws Exception {
        // Sends the DOWNLOAD action to the cache as an intent rather than through a method, then
        // waits for its DOWNLOADED broadcast.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
        runUntil(hasBroadcast("AudioCache.broadcast.DOWNLOADED", uri));
    }

    private int playCount() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadStoresTheFileAndMarksTheEntryDownloaded() throws Exception {
        String uri = url("song.mp3");
        download(uri);

        assertEquals(1, received("AudioCache.broadcast.DOWNLOADING").size());
        Intent progress = received("FileDownloader.broadcast.PROGRESS").get(0);
        // The total in the first progress broadcast is the server's Content-Length.
        assertEquals(AUDIO.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertEquals(AUDIO.length, new File(item.path).length());
        // Once the download is complete, no .part file is left beside the stored one.
        assertFalse(new File(item.path + ".part").exists());
    }

    @Test
    public void downloadAndPlayFiresOnceThenAgainFromTheCache() throws Exception {
        String uri = url("song.mp3");
        // The shadow application records each time this PendingIntent is sent, and playCount
        // counts those records.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        assertTrue(cache.download(uri, false, true, play));
        runUntil(hasBroadcast("AudioCache.broadcast.DOWNLOADED", uri));
        assertEquals(1, playCount());

        // The same request again finds the file, so it is answered with ALREADY_IN_CACHE carrying
        // the cached path, and play fires a second time.
        assertTrue(cache.download(uri, false, true, play));
        runUntil(hasBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE", uri));
        assertEquals(cache.getPath(uri), received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(2, playCount());
        // Nothing was downloaded the second time, so the download notification is not left up.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void missingFileAndRefusedTypeAreErrors() throws Exception {
        // A 404 and a refused text/html body must both end as ERROR entries with no file on disk.
        for (String uri : new String[] {url("missing.ogg"), url("page.mp3")}) {
            assertTrue(cache.download(uri));
            runUntil(() -> received("AudioCache.broadcast.ERROR").size() > 0);
            Intent error = received("AudioCache.broadcast.ERROR").remove(0);
            // Also removed from the recorded list, so the next pass waits for a fresh error.
            broadcasts.remove(error);
            assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
            assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItemState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        // A request that names no file is answered with an error as well.
        int errors = received("FileDownloader.broadcast.ERROR").size();
        // A FileDownloader intent with no extras must still produce an error broadcast.
        app.startService(new Intent(app, FileDownloader.class));
        runUntil(() -> received("FileDownloader.broadcast.ERROR").size() > errors);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheNextOneStillRuns() throws Exception {
        String slow = url("slow.mp3");
        String next = url("song.mp3");
        // slow.mp3 stops after 1 KB, so this download is still running when it is cancelled and
        // the next one is requested.
        cache.download(slow);
        runUntil(hasBroadcast("AudioCache.broadcast.DOWNLOADING", slow));
        cache.cancelDownload(slow);
        cache.download(next);
        // Every started intent is delivered before the held bytes are released, so the cancel is
        // in place when the response resumes.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();

        runUntil(hasBroadcast("AudioCache.broadcast.DOWNLOADED", next));
        // The cancelled entry ends CANCELLED and never sends DOWNLOADED, while the download queued
        // after it completes.
        assertEquals(CacheItemState.CANCELLED, cache.getItem(slow).state);
        assertFalse(cache.isCached(slow));
        assertFalse(hasBroadcast("AudioCache.broadcast.DOWNLOADED", slow).getAsBoolean());
        assertTrue(cache.isCached(next));
    }

    @Test
    public void deleteRemovesTheFileAndTheDownloadedMark() throws Exception {
        String uri = url("song.mp3");
        download(uri);
        String path = cache.getPath(uri);

        // Deleting by intent removes the file and the mark, so the later delete() call finds
        // nothing and returns false.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);
        runUntil(hasBroadcast("AudioCache.broadcast.DELETED", uri));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertFalse(cache.delete(uri));
    }

    @Test
    public void cacheFileIsSavedReadBackAndMergedWithALegacyFile() throws Exception {
        // A download asked for before any cache file is open is kept when the file opens.
        String uri = url("slow.mp3");
        // The held slow download is in progress when the cache file opens. It must survive the
        // open and be saved once released.
        cache.download(uri);
        runUntil(hasBroadcast("AudioCache.broadcast.DOWNLOADING", uri));
        cache.openCacheFile("audio_cache.dat");
        release.countDown();
        runUntil(hasBroadcast("AudioCache.broadcast.SAVED", "audio_cache.dat"));

        // A legacy map whose entry was left DOWNLOADING, written under a second file name.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath("http://old/track.mp3", "/old/track.mp3");
        legacy.setStatus("http://old/track.mp3", CacheItemState.DOWNLOADING);
        assertTrue(AudioCacheSaver.write(app, "Audio575682_cache.dat", legacy));

        // A new service reads the file back, then folds the legacy file into it.
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = start(AudioCacheService.class);
        broadcasts.clear();
        cache.openCacheFile("audio_cache.dat");
        runUntil(hasBroadcast("AudioCache.broadcast.LOADED", "audio_cache.dat"));
        assertTrue(cache.isCached(uri));
        // A merge deletes the legacy file when it is done, which is what the next wait watches
        // for.
        cache.mergeCacheFile("Audio575682_cache.dat");
        runUntil(() -> !app.getFileStreamPath("Audio575682_cache.dat").exists());
        assertTrue(cache.isCached(uri));
        // The merged entry that was saved as DOWNLOADING comes back QUEUED.
        assertEquals(CacheItemState.QUEUED, cache.getItem("http://old/track.mp3").state);

        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 3);
        runUntil(hasBroadcast("AudioCache.broadcast.SAVED", "audio_cache.dat"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals(cache.getPath(uri), saved.getPath(uri));
        assertEquals("/old/track.mp3", saved.getPath("http://old/track.mp3"));
        // A second merge, after the legacy file is gone, is expected to start no service.
        cache.mergeCacheFile("Audio575682_cache.dat");
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }
}
