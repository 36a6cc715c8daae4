/*
 * Finds folders on external storage that directly hold audio files, shows them with checkboxes,
 * and hands the ticked paths back to the host activity. onActivityCreated arms a one-time scan
 * when storage is mounted and shows a spinner. onResume then runs findFolders on a background
 * AsyncTask, which walks the storage roots with MP3Search, counts the files with musicCount and
 * passes the list to showFolders on the UI thread. The folders field and the list bound to the
 * adapter share the same Folder objects, so ticks made in the list are read back in
 * onOptionsItemSelected. Accepting reports through FolderSelectionCallback and pops the fragment
 * off the back stack.
 */
package com.elritro.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FolderSelectionFragment extends Fragment {
    private static final String NAME = "folder";
    private static final String NUMBER = "number";
    private Context context;
    /**
     * Set only when storage is mounted, and cleared when the scan starts, so one onActivityCreated
     * yields at most one scan.
     */
    private boolean loadData = false;
    private ArrayList<Folder> folders;
    private ListView foldersListView;
    private FolderListAdapter mAdapter;
    private RelativeLayout layout;
    private ProgressBar spinner;
    /**
     * The host activity, cast in onAttach, which receives the result of the accept action.
     */
    private FolderSelectionCallback activityCallback;

    public interface FolderSelectionCallback {
        void loadFoldersCallback(int resultCode, Intent data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application context is used for the toast, the spinner and the adapter.
        context = getActivity().getApplicationContext();
        folders = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        foldersListView = (ListView) getActivity().findViewById(R.id.lvFolders);
        layout = (RelativeLayout) getActivity().findViewById(R.id.folders_layout);

        // If storage is not mounted, only a toast appears and no scan runs, leaving the list
        // empty.
        if (!isExternalStorageWritable())
            Toast.makeText(context, R.string.error_read_memory, Toast.LENGTH_LONG).show();
        else {
            loadData = true;
            // The list stays hidden behind a centred indeterminate spinner until onPostExecute
            // swaps them back.
            foldersListView.setVisibility(View.INVISIBLE);
            spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            spinner.setLayoutParams(rl);
            layout.addView(spinner);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FolderSelectionCallback. Any other activity fails here with
            // a ClassCastException that names it.
            activityCallback = (FolderSelectionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FolderSelectionCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.folders_list_view, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // onActivityCreated runs before onResume, so the flag is already set on the first resume.
        // Clearing it before the task starts stops later resumes from scanning again.
        if (this.loadData) {
            this.loadData = false;
            new AsyncTask<Void, Void, ArrayList<Folder>>() {
                @Override
                protected ArrayList<Folder> doInBackground(Void... voids) {
                    return findFolders();
                }

                @Override
                protected void onPostExecute(ArrayList<Folder> list) {
                    // A null list means counting failed. showFolders then skips binding, but the
                    // spinner is still removed.
                    folders = list;
                    showFolders(folders);
                    layout.removeView(spinner);
                    foldersListView.setVisibility(View.VISIBLE);
                }
            }.execute();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public ArrayList<Folder> findFolders() {
        // The roots come from the EXTERNAL_STORAGE and SECONDARY_STORAGE environment variables,
        // and an unset variable is skipped. Results accumulate in the folders field.
        String extStore = System.getenv("EXTERNAL_STORAGE");
        String secStore = System.getenv("SECONDARY_STORAGE");
        if (extStore != null) {
            MP3Search(new File(extStore));
        }
        if (secStore != null) {
            MP3Search(new File(secStore));
        }
        // ArrayList.clone copies only the list, not the Folder objects, so counts set on fs are
        // also visible through folders.
        ArrayList<Folder> fs = (ArrayList<Folder>) folders.clone();
        try {
            // An IllegalStateException while counting drops the whole result and returns null.
            musicCount(fs);
        } catch (IllegalStateException e) {
            fs = null;
        }
        return fs;
    }

    /**
     * A null list binds nothing and leaves any earlier adapter in place.
     */
    public void showFolders(ArrayList<Folder> list) {
        if (list != null) {
            mAdapter = new FolderListAdapter(context, list);
            foldersListView.setAdapter(mAdapter);
            foldersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The item is the same Folder object held in folders, so flipping it here is
                    // what onOptionsItemSelected reads later. notifyDataSetChanged redraws the
                    // rows so the checkbox follows.
                    Folder f = (Folder) foldersListView.getAdapter().getItem(position);
                    if (f.isChecked()) f.setChecked(false);
                    else f.setChecked(true);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Counts only the direct children of each folder, by case-sensitive suffix: "a.mp3" counts,
     * while "a.MP3" and files inside subfolders do not. The list is changed in place and returned.
     */
    public ArrayList<Folder> musicCount(ArrayList<Folder> fs) {
        for (Folder folder : fs) {
            int count = 0;
            File file = new File(folder.getPath());
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.getPath().endsWith(".mp3") ||
                        f.getPath().endsWith(".aac") ||
                        f.getPath().endsWith(".flac") ||
                        f.getPath().endsWith(".wav") ||
                        f.getPath().endsWith(".mid") ||
                        f.getPath().endsWith(".ogg") ||
                        f.getPath().endsWith(".mkv") ||
                        f.getPath().endsWith(".xmf") ||
                        f.getPath().endsWith(".mxmf")||
                        f.getPath().endsWith(".rtttl") ||
                        f.getPath().endsWith(".rtx") ||
                        f.getPath().endsWith(".ota") ||
                        f.getPath().endsWith(".imy") ||
                        f.getPath().endsWith(".m4a"))
                    count++;
            }
            folder.setMusicCount(count);
        }
        return fs;
    }

    /**
     * Walks depth first and adds a folder before visiting its subfolders, so parents come before
     * their children in the list. A folder whose audio sits only in subfolders is not added
     * itself, but it is still descended. listFiles returns null for unreadable directories, and
     * those are skipped.
     */
    public void MP3Search(File file) {
        if (file.isDirectory()) {
            if (hasMP3(file)) {
                this.folders.add(new Folder(file.getName(), file.getPath()));
            }
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) MP3Search(f);
                }
            }
        }
    }

    /**
     * Checks direct children only and stops at the first file with a known audio suffix.
     * Subfolders are ignored, and an argument that is not a directory gives false.
     */
    public boolean hasMP3(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.isDirectory()) {
                        if (f.getPath().endsWith(".mp3") ||
                                f.getPath().endsWith(".aac") ||
                                f.getPath().endsWith(".flac") ||
                                f.getPath().endsWith(".wav") ||
                                f.getPath().endsWith(".mid") ||
                                f.getPath().endsWith(".ogg") ||
                                f.getPath().endsWith(".mkv") ||
                                f.getPath().endsWith(".xmf") ||
                                f.getPath().endsWith(".mxmf")||
                                f.getPath().endsWith(".rtttl") ||
                                f.getPath().endsWith(".rtx") ||
                                f.getPath().endsWith(".ota") ||
                                f.getPath().endsWith(".imy") ||
                                f.getPath().endsWith(".m4a"))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes, so a read-only mount such as MEDIA_MOUNTED_READ_ONLY returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs because onCreate called setHasOptionsMenu(true), and adds the folder_select menu
        // that holds the accept action.
        inflater.inflate(R.menu.folder_select, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accept) {
            int numMarcados = 0;
            ArrayList<String> paths = new ArrayList<>();
            // Iterates folders, whose Folder objects are shared with the adapter's list, so the
            // user's ticks are seen here. While the scan still fills it, the list is hidden, nothing
            // can be ticked and it is left to the scan.
            if (foldersListView.getVisibility() == View.VISIBLE) for (Folder f : folders) {
                if (f.isChecked()) {
                    numMarcados++;
                    paths.add(f.getPath());
                }
            }
            // Any tick returns RESULT_OK with the paths under "folder_list", and no ticks return
            // RESULT_CANCELED with a null intent. Either way, the fragment then pops itself off
            // the back stack.
            if (numMarcados > 0) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("folder_list", paths);
                activityCallback.loadFoldersCallback(Activity.RESULT_OK, intent);
            } else {
                activityCallback.loadFoldersCallback(Activity.RESULT_CANCELED, null);
            }
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else {
            // Other menu items return false, so the activity or other fragments may handle them.
            return false;
        }
    }

    private void log(String msg) {
        Log.i("mp", msg);
    }
}
