/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout the caller passes and
 * filled with the item's title and description. The row is marked activated when it is the
 * playlist's current index, and it gets a playing or paused indicator from the playlist's player
 * state. Taps and context-menu requests are turned into adapter positions and handed to the two
 * listener interfaces, so the owning screen decides what they do. setPlaylist swaps the data and
 * redraws the rows; a null playlist gives an empty list.
 */
package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen's track list: a row for each track with its title and description and whether it is
 * the current track, playing or not. A tap and a long press on a row go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the tapped row's adapter position, which can be RecyclerView.NO_POSITION (-1) if
     * the data changed before the tap was handled.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row, given that row's adapter position.
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the three child views of one row, so binding does not search the view tree each time.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // Every layout passed as rowLayout needs the title, description and playing_indicator
            // ids for these fields to be set.
            indicator = (ImageView) row.findViewById(R.id.playing_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Layout resource inflated for each row, chosen by the caller so each screen can use its own
     * row look.
     */
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null, which getItemCount reports as zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in both length and content.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the holder is created,
                // because holders are recycled across rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuCreator.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No rows are bound without a playlist, since getItemCount is then 0.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Current and playing shows the playing icon; current in any other state except Stopped
        // (for example Paused) shows the paused icon; every other row hides it.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            holder.indicator.setImageResource(R.drawable.indicator_playing);
            holder.indicator.setVisibility(View.VISIBLE);
        } else if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.indicator.setImageResource(R.drawable.indicator_paused);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same
            // with or without it.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }
}
