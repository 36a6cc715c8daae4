/*
 * Shows Folder items as rows with the folder's name, its audio file count and a checkbox that
 * mirrors whether the folder is ticked.
 */
package com.elritro.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter {
    Context context;
    ArrayList<Folder> folders;

    /**
     * Keeps the caller's list itself, not a copy. Toggling a Folder held by the caller and then
     * calling notifyDataSetChanged therefore shows in the rows.
     */
    public FolderListAdapter(Context context, ArrayList folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return folders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Folder f = folders.get(position);
        // A fresh row is inflated on every call and the recycled view is not used, so the checkbox
        // state always comes from the Folder, set below.
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.folder_item, null);
        TextView folderName = (TextView) layout.findViewById(R.id.txtFolderName);
        TextView musicCount = (TextView) layout.findViewById(R.id.txtMusicCount);
        CheckBox cb = (CheckBox) layout.findViewById(R.id.cbFolderSelect);
        folderName.setText(f.getName());
        // A count of exactly 1 takes the singular R.string.music, while 0 and every other count
        // take R.string.musics. For example, 3 gives "3 " followed by the plural text.
        if (f.getMusicCount() == 1)
            musicCount.setText(Integer.toString(f.getMusicCount()) + " " +
                context.getResources().getString(R.string.music));
        else
            musicCount.setText(Integer.toString(f.getMusicCount()) + " " +
                    context.getResources().getString(R.string.musics));
        if (f.isChecked()) cb.setChecked(true);
        else cb.setChecked(false);
        return layout;
    }
}
