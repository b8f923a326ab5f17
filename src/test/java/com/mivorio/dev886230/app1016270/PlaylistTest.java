/*
 * Builds a playlist from Audio575693's resource arrays and steps it with advance and previous
 * under each repeat and shuffle mode, recording the current row after each step through trace. A
 * second test shuffles the play order and compares the list's identity and content checks against
 * an unshuffled copy and a trackless one. A third serves a feed asset from a local HTTP server and
 * builds a playlist whose second track is that feed; the builder replaces the feed with its
 * episodes, and a feed that cannot be fetched makes build return null.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A playlist built from a screen's track arrays, moved on and back by its modes; feeds expanded.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives three tracks, and the key's part before the slash becomes the folder checked below.
     */
    private Playlist fromArrays() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio575693/playlist_1016270_886230_575693";
        return builder.addTracks(app, R.array.Audio575693_track_files, R.array.Audio575693_track_titles,
            R.array.Audio575693_track_descriptions, R.array.Audio575693_track_types).build();
    }

    /** The current row after each move. */
    private static List<Integer> trace(Playlist playlist, Runnable... moves) {
        List<Integer> rows = new ArrayList<>();
        for (Runnable move : moves) {
            move.run();
            rows.add(playlist.getCurrentIndex());
        }
        return rows;
    }

    @Test
    public void advancesAndGoesBackByItsRepeatMode() {
        Playlist p = fromArrays();
        assertEquals("Audio575693", p.folder);
        assertTrue(p.getItem(0).isAsset());
        Runnable next = () -> p.advance(Playlist.AdvanceMode.MANUAL);
        Runnable ended = () -> p.advance(Playlist.AdvanceMode.AUTOMATIC);
        Runnable back = p::previous;

        // The list starts with no current row, so the first next gives row 0. With the default
        // mode, next stays on row 2 at the end and previous stays on row 0 at the start.
        assertEquals(Arrays.asList(0, 1, 2, 2, 1, 0, 0), trace(p, next, next, next, next, back, back, back));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An automatic advance repeats row 0, a manual next still moves on to row 1, and the next
        // automatic advance repeats row 1.
        assertEquals(Arrays.asList(0, 1, 1), trace(p, ended, next, ended));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From row 1, next reaches row 2, the automatic advance wraps to row 0, and previous from
        // row 0 wraps back to row 2.
        assertEquals(Arrays.asList(2, 0, 2), trace(p, next, ended, back));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, an automatic advance past the last row leaves no current row, which is
        // -1.
        assertEquals(Arrays.asList(-1), trace(p, ended));
    }

    @Test
    public void shufflesThePlayOrderButNotTheRows() {
        Playlist p = fromArrays();
        Playlist same = fromArrays();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle happens while row 1 is current, and the steps below show that row stays
        // where play starts.
        p.shuffle();

        List<Integer> rows = trace(p, () -> p.advance(Playlist.AdvanceMode.MANUAL),
            () -> p.advance(Playlist.AdvanceMode.MANUAL), () -> p.advance(Playlist.AdvanceMode.MANUAL));
        // The first two steps visit the other two rows in some order, so only the set is fixed.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(rows.subList(0, 2)));
        // At the end of the shuffled order, the third manual advance stays on the last row.
        assertEquals(rows.get(1), rows.get(2));
        // Going back retraces the shuffled order, to the first row visited and then to the
        // starting row 1.
        assertEquals(Arrays.asList(rows.get(0), 1), trace(p, p::previous, p::previous));
        // Shuffled, it still holds the rows of an unshuffled copy, which is another list all the same.
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.key = p.id;
        assertTrue(p.contentEquals(same));
        assertFalse(p.matches(same));
        // A trackless list with the same key passes isSamePlaylist but fails contentEquals, so the
        // first goes by id and the second by rows.
        assertTrue(p.isSamePlaylist(seed.build()));
        assertFalse(p.contentEquals(seed.build()));
    }

    @Test
    public void expandsAFeedReadOverHttpAndFailsWithoutOne() throws Exception {
        // Only Audio575682's arrays contain a feed track.
        assertTrue(Playlist.isExpandable(app, R.array.Audio575682_track_types, R.array.Audio575682_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio575693_track_types, R.array.Audio575693_track_files));
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body;
            try (InputStream in = app.getAssets().open("Audio575700/feed.xml")) {
                // The body is sized by available() and filled by a single read.
                body = new byte[in.available()];
                in.read(body);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
            // The title is taken from after the slash, and the padded, mixed-case " Feed " type is
            // still expanded.
            Playlist p = new Playlist.Builder("Radio/news", null).addTracks(new String[] {"chime.wav", feed},
                new String[] {"Chime", "News"}, new String[] {"", ""}, new String[] {"ASSET", " Feed "}).build();
            assertEquals("news", p.title);
            // Two tracks become three, because the feed track is replaced by its two episodes
            // after the chime.
            assertEquals(3, p.size());
            assertEquals("Episode 1", p.getItem(2).title);
            assertEquals("The second episode.", p.getItem(1).description);
            // Row 2 is found by its episode URL taken from the feed.
            assertEquals(2, p.indexOfUri("https://podcast.example.invalid/audio575700/episode1.mp3"));

            // The URL becomes ".../none", which has no handler on the server, so the feed fails
            // and build returns null.
            assertNull(new Playlist.Builder("Radio/news", null).addTracks(new String[] {feed.replace("feed", "none")},
                new String[] {"News"}, new String[] {""}, new String[] {"feed"}).build());
        } finally {
            // Stops at once without waiting for open exchanges, in the finally block so that a
            // failed check doesn't leave the port open.
            server.stop(0);
        }
    }
}
