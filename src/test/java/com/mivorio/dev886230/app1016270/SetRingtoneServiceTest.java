/*
 * Checks that SetRingtoneService copies a packaged asset track into the media store and makes it a
 * default sound, and that it reports a missing asset as an error. setUp registers a local
 * broadcast receiver for the service's RINGTONE_SET and ERROR actions, which appends every reply
 * to a list, and it picks the first asset item of the screen playlist. set() builds the start
 * intent, runs the service synchronously, drains the main looper so the reply arrives, and returns
 * the newest reply. tearDown unregisters the receiver so replies from one test cannot reach
 * another.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started with the intent a player screen builds for an item of its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and actions; because of its trailing dot, P + "ERROR"
     * gives the full action name.
     */
    private static final String P = "com.mivorio.dev886230.app1016270.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver on the main looper, in the order the replies are delivered.
     */
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };
    private Playlist playlist;
    private AudioItem asset;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent with no categories still matches this filter, and one that carries
        // CATEGORY_DEFAULT also matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        playlist = AudioServiceTest.screenPlaylist(app);
        // The loop has no upper bound, so the playlist must hold at least one asset item; it stops
        // at the first one.
        for (int i = 0; asset == null; i++) {
            asset = playlist.getItem(i).isAsset() ? playlist.getItem(i) : null;
        }
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the copy and the settings
        // change are done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so the reply and the toast
        // appear only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if no reply came, so a silent service fails the test
        // here.
        return replies.get(replies.size() - 1);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtoneNotificationSoundAndAlarm() throws Exception {
        byte[] audio;
        try (InputStream in = app.getAssets().open(playlist.folder + "/" + asset.uri)) {
            // Assumes available() gives the whole asset size; the assert below checks that one
            // read filled the buffer.
            audio = new byte[in.available()];
            assertEquals(audio.length, in.read(audio));
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            // The media store entry the copy is written to.
            Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Captures whatever the service writes through openOutputStream on that entry.
            resolver.registerOutputStream(entry, copy);

            assertEquals(P + "RINGTONE_SET", set(asset, types[i]).getAction());
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(audio, copy.toByteArray());
            // Insert statements pile up across passes, so index i is the insert made for this
            // type.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(asset.title, values.getAsString(MediaStore.MediaColumns.TITLE));
            // Exactly one flag is true per pass: for i = 1 (notification), IS_NOTIFICATION is true
            // while IS_RINGTONE and IS_ALARM are false.
            for (String flag : flags) {
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
            }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(asset.title));
        }
    }

    @Test
    public void aMissingAssetIsReportedAsAnError() {
        // This file is not among the playlist folder's assets, so the service cannot open it.
        AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        Intent reply = set(missing, RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", reply.getAction());
        // The expected text is the unable_to_set_sound template filled with the item title and the
        // ringtone label.
        String message = app.getString(R.string.unable_to_set_sound, "Missing", app.getString(R.string.ringtone));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A failed copy must leave the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
