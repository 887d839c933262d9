/*
 * Supplies a ListView with one TextView row per entry of the Playlist it holds, showing each
 * entry's title and marking the playlist's current index in bold on a fixed colored background.
 * setPlaylist swaps the source and asks the list to redraw, and with no playlist the list counts
 * zero rows.
 */
package com.Valravia.SoundsRingtones;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The list screen's rows: one per track, showing its title, with the current track marked.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row's place and not a particular track.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so the layout's root view must be a TextView for this
        // cast to hold.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.audio_list_item, parent, false));
        AudioItem item = playlist.getItem(position);
        row.setText(item != null ? item.getTitle() : "");
        boolean current = playlist.isCurrentIndex(position);
        // Every style is set for both outcomes because a recycled row may still carry the
        // current-track look from another position.
        row.setSelected(current);
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(current ? Color.parseColor("#3949AB") : Color.TRANSPARENT);
        return row;
    }
}
