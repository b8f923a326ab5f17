/*
 * Builds a three-track playlist from one screen's resource arrays and binds it through
 * PlaylistAdapter to a RecyclerView inside a Robolectric activity. It then checks the rows the
 * adapter lays out, which row shows the state indicator, what a click reports and which context
 * menu entries a long press builds. The adapter gets two callbacks: one that records the clicked
 * position, and one that receives each menu being built and adds its own group 6 entry first.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist rows in a RecyclerView: shown, clicked, and long-pressed for their context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheRowsAndReportsClicksAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.key = "Audio575693/playlist_1016270_886230_575693";
        Playlist playlist = builder.addTracks(activity, R.array.Audio575693_track_files,
            R.array.Audio575693_track_titles, R.array.Audio575693_track_descriptions,
            R.array.Audio575693_track_types).build();
        // With row 1 current and the state Paused, the check below expects only row 1's row_state
        // view to be visible.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        List<Integer> selected = new ArrayList<>();
        List<ContextMenu> menus = new ArrayList<>();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // The first callback gets the clicked row's position. The second gets the menu and the row
        // position, and uses the position as the item id of its entry.
        view.setAdapter(new PlaylistAdapter(activity, selected::add, (menu, position) -> {
            menus.add(menu);
            menu.add(6, position, 0, "Track info");
        }, playlist, R.layout.audio_list_row_audio575693));
        activity.setContentView(view);
        // Runs the queued layout pass so the RecyclerView has child rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, view.getChildCount());
        assertEquals("Live radio", ((TextView) view.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), Arrays.asList(
            view.getChildAt(0).findViewById(R.id.row_state).getVisibility(),
            view.getChildAt(1).findViewById(R.id.row_state).getVisibility(),
            view.getChildAt(2).findViewById(R.id.row_state).getVisibility()));
        view.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), selected);

        // The remote file playing now: the screen's entries, then cache and playback entries.
        view.getChildAt(1).performLongClick();
        // Group 6 comes first because the callback runs before the adapter adds its own groups.
        // The order of the remaining groups is checked as well as their number.
        assertEquals(Arrays.asList(6, 11, 12, 13, 19, 14, 16, 17, 18), groups(menus.get(0)));
        // The live stream: nothing to cache, and not the current track.
        view.getChildAt(2).performLongClick();
        assertEquals(Arrays.asList(6, 14), groups(menus.get(1)));
        // Index 1 is the adapter's group 14 entry, so the adapter's own entry also carries the row
        // position, 2, as its item id.
        assertEquals(2, menus.get(1).getItem(1).getItemId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects each item's group id in menu order, so one list comparison checks both which
     * entries were added and their order.
     */
    private static List<Integer> groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
