/*
 * Feeds a list view from a list of Music, one row per entry showing its name, artist and duration;
 * setMusicList swaps in another list and asks the view to redraw, and row ids are simply
 * positions.
 */
package com.elritro.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter keeps the caller's list, not a copy, so changes to that list show up after
 * notifyDataSetChanged; setMusicList points it at another list.
 */
public class MusicListAdapter extends BaseAdapter {
    Context context;
    ArrayList<Music> musics;

    public MusicListAdapter(Context context, ArrayList<Music> musics) {
        this.context = context;
        this.musics = musics;
    }

    public void setMusicList(ArrayList<Music> musics) {
        this.musics = musics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return musics.size();
    }

    @Override
    public Object getItem(int i) {
        return musics.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids change whenever the list is reordered or swapped.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Inflates a new music_item row on each call and fills its three text views from the Music
        // at this position, which must lie within the current list.
        Music m = musics.get(position);
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.music_item, null);
        TextView musicName = (TextView) layout.findViewById(R.id.txtMusicName);
        TextView artistName = (TextView) layout.findViewById(R.id.txtMusicArtist);
        TextView duration = (TextView) layout.findViewById(R.id.txtMusicDuration);
        musicName.setText(m.getMusicName());
        artistName.setText(m.getArtistName());
        duration.setText(m.getDuration());
        return layout;
    }
}
