/*
 * Runs the same user scenarios on four player screens, which the parameterized runner picks by
 * class name. open builds a screen with Robolectric and waits, through ServiceHost.runUntil, until
 * its RecyclerView has rows. layout then gives the window a fixed size so the visible rows have
 * view holders to tap and long-press. Helpers turn user actions into calls: click and tap perform
 * clicks, choose goes through the toolbar menu, and entries and context open a row's context
 * dialog. Each action ends in wait, which calls host.deliver on both sides of a main-looper idle,
 * so the screen and its services keep pace. Assertions read view text and visibility, toasts,
 * dialogs, and the AudioService instance held by host.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each player screen driven as a user drives it: taps on rows and controls, the options menu, a
 * row's context menu and the dialogs they open. ServiceHost plays Android's part for the services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest
{
    /**
     * "{0}" labels each run with its screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Class names in this package; open resolves each one with Class.forName.
        return Arrays.asList(new Object[][] {{"Audio575682"}, {"Audio575693"}, {"Audio575694"}, {"Audio575700"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private ServiceHost host;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;

    public PlayerScreenTest(String name)
    {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception
    {
        // Reports external storage as mounted to code that checks its state, such as the download
        // and sound-setting entries.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(app);
        open(name);
    }

    @After
    public void tearDown()
    {
        InterstitialAd.setFillForTests(false);
        InterstitialAd.closeForTests();
        // The screen is destroyed before host is closed.
        controller.pause().stop().destroy();
        host.close();
    }

    /** Starts the screen and waits for its track list. */
    private void open(String screenName) throws Exception
    {
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screenName)
            .asSubclass(AppCompatActivity.class)).setup();
        screen = controller.get();
        // The adapter may be set only after the playlist loads, so the wait checks for null before
        // counting rows.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        layout();
    }

    private void layout()
    {
        // An explicit measure and layout at 1080 by 4000 pixels makes the RecyclerView bind the
        // rows that fit. findViewHolderForAdapterPosition returns null for a row that is not
        // bound.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row)
    {
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    /** The first row holding a track of this type. */
    private int row(AudioItem.TrackType type)
    {
        // Scans rows in order and returns the first match; several tests call it only to assert
        // that such a row exists.
        for (int row = 0; row < list().getAdapter().getItemCount(); row++) {
            if (item(row).type == type) {
                return row;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Delivering first lets intents the UI has just started reach the services before the clock
     * moves. Delivering again afterwards handles what the looper's callbacks started.
     */
    private void wait(int millis) throws Exception
    {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliver();
    }

    private void click(int id) throws Exception
    {
        // performClick returns false when the view has no click listener, so this also catches a
        // control that does nothing.
        assertTrue(screen.findViewById(id).performClick());
        wait(100);
    }

    /** Taps a row and lets its track prepare. */
    private void tap(int row) throws Exception
    {
        // Lays out again in case the list changed since the last pass, so the row has a holder.
        layout();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        wait(100);
    }

    private Menu menu()
    {
        // Idles so a pending menu invalidation is done, then calls onPrepareOptionsMenu by hand so
        // the checked items show the current modes.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) throws Exception
    {
        // Selects through onOptionsItemSelected directly rather than clicking the toolbar item.
        screen.onOptionsItemSelected(menu().findItem(id));
        wait(100);
    }

    /** Long-presses a row and gives the entries of its context menu. */
    private ListView entries(int row)
    {
        layout();
        // performLongClick returns true only if a listener handled it, here by opening the context
        // dialog.
        assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu appears as an android.app.AlertDialog whose list entries are the
        // MenuItems.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses a row and picks the context menu entry with this label. */
    private void context(int row, int label) throws Exception
    {
        ListView entries = entries(row);
        String wanted = screen.getString(label);
        // Matches entries by their title text, because the position of an entry can differ from
        // row to row.
        for (int i = 0; i < entries.getCount(); i++) {
            if (wanted.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(entries).performItemClick(i);
                wait(100);
                return;
            }
        }
        throw new AssertionError("no entry " + wanted);
    }

    private String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screens with a bundled podcast feed. */
    private boolean expandable()
    {
        // Only Audio575682 and Audio575700 count as expandable.
        return name.equals("Audio575682") || name.equals("Audio575700");
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithItsTitleTrackListAndControls()
    {
        // The title resource is looked up by the screen name plus "_activity_title".
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())),
            ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Chime", item(0).title);
        row(AudioItem.TrackType.LIVE);
        row(AudioItem.TrackType.REMOTE);
        View first = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Chime", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the controls show no track and zero times.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(shown(id));
        }
    }

    @Test
    public void rowTapPlaysTheTrackAndTheControlsFollow() throws Exception
    {
        tap(0);
        assertTrue(service().isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        // The seek bar's maximum is in milliseconds: 30000 ms shows as "0:30".
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        layout();
        // row_state is shown on the row that is playing.
        View state = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // After 5500 ms the label shows whole seconds, "0:05", while the bar's progress is at
        // least 5000.
        wait(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 5000);
    }

    @Test
    public void pausePlayStopPreviousAndNext() throws Exception
    {
        tap(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals(item(1).title, text(R.id.track_title));
        assertTrue(service().isPlaying());
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        // Stop is reached only through the options menu, not a button.
        choose(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // Play after stop starts the track that was current, Chime, again.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void aScreenLeftWhileAnotherPlaysShowsNoTrackPlaying() throws Exception
    {
        tap(0);
        // Keeps the first screen stopped but alive, plays a row on a second screen, then brings
        // the first one back.
        ActivityController<? extends AppCompatActivity> left = controller.pause().stop();
        AppCompatActivity leftScreen = screen;
        // Any other screen will do; Audio575694 is used unless it is the one under test.
        open(name.equals("Audio575694") ? "Audio575693" : "Audio575694");
        tap(0);
        controller.pause().stop().destroy();
        // screen has to be set again because open replaced it with the second screen.
        controller = left.restart().resume();
        screen = leftScreen;
        wait(100);
        layout();
        // The first screen's row no longer marks itself as playing, because its list is not the
        // one playing.
        assertEquals(View.INVISIBLE, list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state).getVisibility());
        ListView entries = entries(0);
        for (int i = 0; i < entries.getCount(); i++) {
            assertFalse(screen.getString(R.string.playlist_context_pause).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString()));
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 12000 ms then shows as
        // "0:12".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        wait(0);
        assertEquals(12000, service().getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception
    {
        // The shuffle button shows a toast and is reflected in the menu's checked item; the first
        // press of the repeat button goes to ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Off then on leaves shuffle on, so the restart below has a mode to keep.
        choose(R.id.shuffle_mode_off);
        choose(R.id.shuffle_mode_on);

        // recreate destroys and rebuilds the activity; the new instance is fetched and its list
        // awaited before its menu is read.
        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        choose(R.id.repeat_mode_off);
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception
    {
        tap(0);
        choose(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Chime"), share.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share text ends with that row's uri; the live row is used here.
        int live = row(AudioItem.TrackType.LIVE);
        context(live, R.string.audio_context_menu_share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(item(live).uri));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        // Keys asset-backed sources by offset alone, so the DataSource built here from the same
        // asset equals the one the screen's retriever asks for.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each screen's assets sit in a folder named after the screen.
        AssetFileDescriptor afd = screen.getAssets().openFd(name + "/chime.wav");
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");

        context(0, R.string.audio_context_menu_track_info);
        // The info dialog is filled in after a fetch, so the test waits until its artist field
        // exists.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Bell Ringers", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Chimes", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals(item(0).description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationIsShownAfterIt() throws Exception
    {
        // The entry is picked without any wait, so the fetch is still pending when recreate runs.
        ListView entries = entries(0);
        String wanted = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < entries.getCount(); i++) {
            if (wanted.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        controller.recreate();
        screen = controller.get();
        // Android then makes the fetch's dialog again; Robolectric keeps showDialog's dialogs itself
        // and restores none, so this does it as Android would, before the playlist is back.
        screen.showDialog(3);
        // The restored dialog is filled in once the fetch finishes after the rotation.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Chime", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception
    {
        // Neither grant is there yet: the settings screen first, then the storage prompt.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // With write-settings in its default mode, the ringtone entry first explains why the
        // settings screen is needed.
        context(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the positive button's click starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Returning RESULT_OK with the grant in place moves the screen on to the storage
        // permission prompt.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; the screen then sets the sound and shows a toast naming the
        // track and the sound type.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        host.runUntil(() -> screen.getString(R.string.sound_set, "Chime", screen.getString(R.string.ringtone)).equals(toast()));

        // With both grants the other two are set at once.
        context(0, R.string.audio_context_menu_notification_sound);
        host.runUntil(() -> screen.getString(R.string.sound_set, "Chime", screen.getString(R.string.notification_sound)).equals(toast()));
        context(0, R.string.audio_context_menu_alarm_sound);
        host.runUntil(() -> screen.getString(R.string.sound_set, "Chime", screen.getString(R.string.alarm_sound)).equals(toast()));
    }

    @Test
    public void refreshReloadsAnExpandablePlaylistOnly() throws Exception
    {
        MenuItem refresh = menu().findItem(R.id.refresh);
        if (!expandable()) {
            // Non-expandable screens have no refresh entry, so for them the test ends here.
            assertNull(refresh);
            return;
        }
        int rows = list().getAdapter().getItemCount();
        int episode = row(AudioItem.TrackType.REMOTE);
        // An episode is playing before the refresh, so the playing row has to survive the reload.
        tap(episode);
        screen.onOptionsItemSelected(refresh);
        // The item shows an action view while the refresh runs and loses it when the refresh is
        // done.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(rows, list().getAdapter().getItemCount());
        assertEquals("Episode 2", item(episode).title);
        // The episode playing through the refresh is still the current row: next goes on to the one after it.
        click(R.id.next);
        assertEquals("Episode 1", text(R.id.track_title));
    }

    @Test
    public void downloadEntriesOfARow() throws Exception
    {
        CountDownLatch release = new CountDownLatch(1);
        // Binds a local server to loopback; port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so the held-back response blocks only its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so a body that stops after 1024 bytes is a
            // download still in progress.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1024);
                out.flush();
                // The slow track stops after its first kilobyte until the test lets it go on.
                if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                    // Waits at most 10 s, so a test that fails early cannot hold the handler
                    // forever.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the server's thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            AudioCacheService cache = host.service(AudioCacheService.class);
            int remote = row(AudioItem.TrackType.REMOTE);
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            // Points the remote row at the local server, then downloads, deletes, and downloads
            // and plays it in turn.
            item(remote).uri = uri;
            context(remote, R.string.playlist_context_download);
            host.runUntil(() -> cache.isCached(uri));
            context(remote, R.string.playlist_context_delete_download);
            host.runUntil(() -> !cache.isCached(uri));
            context(remote, R.string.playlist_context_download_and_play);
            host.runUntil(() -> cache.isCached(uri) && service().isPlaying());
            wait(100);
            assertEquals(item(remote).title, text(R.id.track_title));
            assertTrue(shown(R.id.pause));

            String slow = uri.replace("track", "slow");
            item(remote).uri = slow;
            context(remote, R.string.playlist_context_download);
            // Waits for DOWNLOADING so that the cancel hits a transfer that is still running.
            host.runUntil(() -> cache.getItem(slow).state == CacheItem.CacheItemState.DOWNLOADING);
            context(remote, R.string.playlist_context_cancel_download);
            host.runUntil(() -> cache.getItem(slow).state == CacheItem.CacheItemState.CANCELLED);
            assertFalse(cache.isCached(slow));
        } finally {
            // Releasing the latch lets a held handler finish before the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void mistakesAreAnsweredWithTheirMessage() throws Exception
    {
        int live = row(AudioItem.TrackType.LIVE);
        // Storage is granted before the ringtone entry is picked on the live row.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        context(live, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), toast());
        // A row that is not there (the list changed under the menu).
        RoboMenuItem gone = new RoboMenuItem(list().getAdapter().getItemCount());
        gone.setGroupId(4);
        screen.onContextItemSelected(gone);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
        // A ringtone asked for on a device without a phone (its menu offers none).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        // An expandable screen has no playlist until its manager has loaded one.
        controller.pause().stop().destroy();
        // A fresh instance is checked right after setup, before any playlist loads.
        controller = Robolectric.buildActivity(screen.getClass()).setup();
        screen = controller.get();
        assertEquals(expandable(), list().getAdapter() == null);
        if (expandable()) {
            // With no playlist, next only answers with the error toast.
            click(R.id.next);
            assertEquals(screen.getString(R.string.error_no_playlist), toast());
        }
    }

    @Test
    public void filledInterstitialShowsOnceTheScreenIsUp() throws Exception
    {
        // The screen from setUp is destroyed so that the reopened one starts with ad fill turned
        // on.
        controller.pause().stop().destroy();
        InterstitialAd.setFillForTests(true);
        open(name);
        assertNotNull(InterstitialAd.getShowingForTests());
    }
}
