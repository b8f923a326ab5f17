package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current track and shuffle/repeat modes. Row positions never change:
 * shuffling only changes the order in which {@link #advance} and {@link #previous} visit them.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistAutoMode { AUTOMATIC }

    /** MANUAL for the next button; AUTOMATIC at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Identity, e.g. "Audio575682/playlist_1016270_886230_575682". */
    public String id;
    public String title;
    /** Asset sub-folder of ASSET tracks: the part of the id before its last '/'. */
    public String folder;
    public String ownerName;
    public PlaylistAutoMode autoMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Current row, -1 for none. */
    public int trackIndex = -1;
    /** Position (ms) to resume at in the current track. */
    public int trackPosition;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order in SHUFFLE mode, a permutation of the rows; made by {@link #shuffle}. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            moveTo(index);
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == trackIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same logical playlist (same id), whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same list. An equal copy is another list: a screen hands the playing track over to it.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    public boolean contentEquals(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != trackIndex) {
                rows.add(i);
            }
        }
        Collections.shuffle(rows);
        if (isValidIndex(trackIndex)) {
            rows.add(0, trackIndex);
        }
        int[] newOrder = new int[rows.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = rows.get(i);
        }
        order = newOrder;
    }

    /** Back one track in play order; before the first it wraps only with ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int step = stepOf(trackIndex);
        if (step > 0) {
            moveTo(rowAt(step - 1));
        } else if (step == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(rowAt(items.size() - 1));
        } else {
            moveTo(rowAt(0));
        }
    }

    /**
     * On one track in play order. After the last it wraps with ALL_TRACKS; otherwise MANUAL stays
     * and AUTOMATIC ends with no current track (-1). AUTOMATIC keeps the track with ONE_TRACK.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty() || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(trackIndex))) {
            return;
        }
        int step = stepOf(trackIndex) + 1;
        if (step < items.size()) {
            moveTo(rowAt(step));
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(rowAt(0));
        } else if (mode == AdvanceMode.AUTOMATIC) {
            moveTo(-1);
        }
    }

    private void moveTo(int index) {
        if (index != trackIndex) {
            trackIndex = index;
            trackPosition = 0;
        }
    }

    /** Row played at the given step of the play order. */
    private int rowAt(int step) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return step;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[step];
    }

    /** Step of the play order at which the row is played, -1 for none. */
    private int stepOf(int row) {
        for (int step = 0; isValidIndex(row) && step < items.size(); step++) {
            if (rowAt(step) == row) {
                return step;
            }
        }
        return -1;
    }

    /** True when the track types name a {@code feed}, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (typeOf(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook called before the playlists are compared; it does nothing. */
    public static void dumpState() {
    }

    private static AudioItem.TrackType typeOf(String name) {
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type) {
        String name = json.optString(key, null);
        return name != null ? Enum.valueOf(type, name) : null;
    }

    private static String nameOf(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /**
     * Reads or writes a playlist as JSON in the app's private files. The state may be set to
     * CANCELLED from another thread; reading then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved (epoch ms). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; bad content fails. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.STARTED);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                setState(LoaderState.RUNNING);
                char[] buffer = new char[4096];
                for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.STARTED);
            JSONObject out = new JSONObject();
            JSONArray tracks = new JSONArray();
            try {
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("ownerName", playlist.ownerName);
                out.put("autoMode", nameOf(playlist.autoMode));
                out.put("shuffleMode", nameOf(playlist.shuffleMode));
                out.put("repeatMode", nameOf(playlist.repeatMode));
                out.put("trackIndex", playlist.trackIndex);
                out.put("trackPosition", playlist.trackPosition);
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", nameOf(item.type))
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            setState(LoaderState.RUNNING);
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(out.toString());
            }
            setState(LoaderState.FINISHED);
        }

        /** The playlist read by {@link #load}. */
        public Playlist toPlaylist(Context context) {
            Builder builder = new Builder(json.optString("id", null), json.optString("title", null));
            builder.ownerName = json.optString("ownerName", null);
            builder.autoMode = optEnum(json, "autoMode", PlaylistAutoMode.class);
            builder.shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class);
            builder.repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
            builder.trackIndex = json.optInt("trackIndex", -1);
            builder.trackPosition = json.optInt("trackPosition", 0);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), optEnum(track, "type", AudioItem.TrackType.class));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                builder.items.add(item);
            }
            return builder.build();
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from the track arrays. A {@code feed} entry is replaced by one REMOTE item
     * per {@code <item>} of the RSS feed, read from the assets or over http(s); the manager does
     * this on its worker thread, and {@link #cancel} stops it from another thread.
     */
    public static class Builder {
        /**
         * The application context from the last activity-side builder, for the assets of feeds that
         * manager-side builders (made from an id and a title) expand.
         */
        private static Context appContext;

        public String key;
        public String ownerName;
        public PlaylistAutoMode autoMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public int trackIndex = -1;
        public int trackPosition;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;
        private volatile boolean cancelled;
        private boolean failed;

        public Builder(Context context) {
            this(null, null);
            appContext = context.getApplicationContext();
        }

        public Builder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                 int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.STARTED;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = typeOf(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    state = PlaylistLoader.LoaderState.RUNNING;
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        private void addFeed(String path) {
            String folder = folderOf(key);
            try (InputStream in = path.startsWith("http://") || path.startsWith("https://")
                    ? new URL(path).openStream()
                    : appContext.getAssets().open(folder.isEmpty() ? path : folder + "/" + path)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(name)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        /** Null when a feed could not be read. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = folderOf(key);
            playlist.title = title != null || key == null ? title : key.substring(key.lastIndexOf('/') + 1);
            playlist.ownerName = ownerName;
            playlist.autoMode = autoMode;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            playlist.items.addAll(items);
            state = PlaylistLoader.LoaderState.FINISHED;
            return failed ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    private static String folderOf(String key) {
        int slash = key != null ? key.lastIndexOf('/') : -1;
        return slash < 0 ? "" : key.substring(0, slash);
    }
}
