/*
 * Rows are built from whichever Playlist the adapter holds at the moment, so a swap through
 * setPlaylist shows up in the next bind and the next long press. Binding reads only the title, the
 * description and, for the current row, the playlist's playerState. Clicks go out through the
 * select listener, and long presses go through the context menu listener, with no state kept
 * between them. The adapter tolerates a null playlist by reporting zero rows, but binding and menu
 * building dereference it once a row exists.
 */
package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's rows (title, description, and the player state of the current row). A click
 * reports the row to the select listener; a long press opens the row's context menu, with the
 * screen's own entries first and then the cache and playback entries (groups 11 to 19, item id =
 * row) that the screens' onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectListener selectListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it, and it may be null: getItemCount then returns 0,
     * so no row is bound or long-pressed.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because no difference between the old and new playlist is
        // worked out.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row reflects the player. For example, with row 2 current and Paused,
        // row 2 shows the pause icon while every other row is treated as Stopped and hides its
        // icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // INVISIBLE rather than GONE keeps the icon's space in the row layout.
        holder.stateIcon.setVisibility(state == AudioService.PlaybackState.Stopped ? View.INVISIBLE : View.VISIBLE);
        // Paused shows control_pause, and any other non-stopped state shows control_play; the
        // choice does not matter when the icon is hidden.
        holder.stateIcon.setImageResource(state == AudioService.PlaybackState.Paused
                ? R.drawable.control_pause : R.drawable.control_play);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            stateIcon = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position comes from RecyclerView and can be NO_POSITION (-1) while the row is
            // being removed or rebound; it is passed on as is.
            selectListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            // A stale position such as -1 fails Playlist.isValidIndex, so getItem returns null and
            // no menu entries are added.
            if (item == null) {
                return;
            }
            // The screen's entries are added before the adapter's, so they come first among
            // entries with the same order value.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // The group id names the action and the item id carries the row, so a handler needs
            // both. Download entries appear only for cacheable tracks that are not live streams.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.playlist_context_download_and_play);
                menu.add(12, position, 0, R.string.playlist_context_download);
                menu.add(13, position, 0, R.string.playlist_context_cancel_download);
                menu.add(19, position, 0, R.string.playlist_context_delete_download);
            }
            menu.add(14, position, 0, R.string.playlist_context_play);
            // Pause, stop and rewind are offered only on the current row while the player is not
            // Stopped; Play is added for every row.
            if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
                menu.add(16, position, 0, R.string.playlist_context_pause);
                menu.add(17, position, 0, R.string.playlist_context_stop);
                menu.add(18, position, 0, R.string.playlist_context_rewind);
            }
        }
    }
}
