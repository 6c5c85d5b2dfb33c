/*
 * Binds a Playlist to a RecyclerView as two-line rows, with the title above the description and a
 * prefix before the current track's title. Each row's TrackHolder sends a tap and a context-menu
 * request to the listeners given to the constructor, along with the row's adapter position.
 */
package com.cyrevik.bukhatir;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one marked. A tap and a long press on a row go to the
 * listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    interface TrackClickListener {
        void onTrackClicked(int position);
    }

    interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, and getItemCount then reports no rows, so onBindViewHolder never runs against a
     * null list. Setting the field directly, unlike setPlaylist, does not refresh the rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;

    PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 supplies the text1 and text2 views that the holder looks up.
        return new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the track's uri, so no row shows a blank title.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        // The prefix follows isCurrentIndex when the row is bound, so a change of current track
        // appears only after the rows are bound again, for example through setPlaylist.
        holder.title.setText(playlist.isCurrentIndex(position) ? "\u25B6 " + title : title);
        holder.description.setText(item.description);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed;
            // it is passed on unchanged, here and in the context menu.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
