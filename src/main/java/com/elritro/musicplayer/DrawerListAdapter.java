/*
 * Feeds a drawer ListView rows that pair a title with an icon resource, taken from two parallel
 * arrays given to the constructor, so position i shows titles[i] beside drawables[i].
 */
package com.elritro.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {
    private ArrayList<String> titles;
    private ArrayList<Integer> drawables;
    private Context context;

    /**
     * Callers must pass arrays of equal length, one drawable per title, because the lists are
     * filled only when the lengths match. Copying into the ArrayLists keeps later changes to the
     * caller's arrays out of the rows.
     */
    public DrawerListAdapter(Context context, String[] titles, int[] drawables) {
        this.context = context;
        if (titles.length == drawables.length) {
            this.titles = new ArrayList<>();
            this.drawables = new ArrayList<>();
            for (String s : titles)
                this.titles.add(s);

            for (int i : drawables)
                this.drawables.add(i);
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each call inflates a new row with no parent, and the recycled view argument is not used.
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.drawer_list_item, null);
        TextView tv = (TextView) layout.findViewById(R.id.txtDrawerItem);
        ImageView iv = (ImageView) layout.findViewById(R.id.ivGen);
        tv.setText(titles.get(position));
        iv.setImageResource(drawables.get(position));
        return layout;
    }
}
