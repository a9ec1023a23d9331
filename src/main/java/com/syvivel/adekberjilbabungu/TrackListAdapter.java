/*
 * Binds a Playlist to RecyclerView rows inflated from track_row. Rows are filled from the playlist
 * field each time they are bound. Taps and long presses reach the two listener interfaces with the
 * row's adapter position. In the context menu, the screen's callback runs first and the adapter
 * then adds its player and cache groups. Replacing the list through setPlaylist makes every row
 * rebind.
 */
package com.syvivel.adekberjilbabungu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: title and description, the current track activated. A tap plays
 * the track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and replaced by setPlaylist; while it is null, getItemCount gives 0 and no
     * row is bound.
     */
    Playlist playlist;

    TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without a full refresh, the RecyclerView would keep showing rows bound from the old
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // This is only reached for positions below getItemCount, so playlist is non-null; getItem
        // may still give null, which leaves both texts empty.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Each rebind sets the activated state from the current index, so a row that is no longer
        // current is cleared as well.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.track_row_title);
            this.description = (TextView) itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the position as of the latest layout and can be
            // RecyclerView.NO_POSITION (-1) for a row being removed; the listener receives it
            // unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        /**
         * Beside the screen's own groups, the player and cache groups that the screen's
         * onContextItemSelected handles, each with the track index as item id: 11 download and
         * play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind,
         * 19 delete download. The cache groups are offered for files that can be downloaded.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The screen's own items are added before the player and cache groups below.
            contextMenuListener.onCreateTrackContextMenu(menu, index);
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            if (item == null) {
                return;
            }
            // For example, a cacheable file that is not a live stream gets all nine groups 11 to
            // 19, while a live stream or a non-cacheable track gets only 14, 16, 17 and 18.
            boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
            if (cacheable) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            if (cacheable) {
                menu.add(15, index, 0, R.string.audio_context_menu_play_download);
            }
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            if (cacheable) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
