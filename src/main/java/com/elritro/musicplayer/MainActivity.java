/*
 * Runs the player's main screen: a song list with play, next, previous, shuffle, repeat, seek and
 * search controls, plus a side drawer that opens a folder picker or an equalizer as back-stacked
 * fragments. Playback work is asked of PlaybackService through startService intents whose CMD
 * extra names the command. The service is handed a MyResultReceiver at creation, and its results
 * update the seek bar, times, title and button icons. Two lists are kept: musics holds the songs
 * found in the chosen folders, while musicsChangeable is either that same list or a sorted,
 * search-filtered copy that the list rows index into. Folder paths are saved in SharedPreferences
 * and rescanned in the background on the first onResume, and a UIUpdater posts a playing-info
 * request every 500 ms between onResume and onStop. An interstitial ad is shown on resume once a
 * stored deadline has passed, and that deadline is pushed two hours ahead after each close.
 */
package com.elritro.musicplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own seek-bar listener so that only user drags reach the service, and as the folder
 * fragment's callback so that a confirmed folder choice rebuilds the list.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        FolderSelectionFragment.FolderSelectionCallback {

    /**
     * Log tag used by log(); the string keys below name intent and bundle extras, and the int
     * codes are matched against result codes in MyResultReceiver.
     */
    public final static String TAG = "mp";
    public final static int FOLDERS_REQUEST_CODE = 1;
    public final static String FOLDER_LIST = "folder_list";
    /**
     * Result code on which the receiver finishes this activity.
     */
    public static final int DESTROY_RESULTCODE = 6;

    public static final String MUSIC_PATH = "music_path";
    /**
     * Command value sent in loadFoldersCallback before a newly chosen folder list is scanned.
     */
    public final static String RESET = "pause";
    /**
     * Result codes: 3 carries only the repeat and shuffle flags and switches the play button to
     * its play icon, while 7 carries position, length, index and name for a full progress update.
     */
    public final static int BTNSTATE_RESULTCODE = 3;
    public final static int RECEIVER_RESULTCODE = 7;
    /**
     * Key of the extra whose value selects the command on intents sent to PlaybackService, such as
     * PLAY_PRESSED, NEXT or SEEK.
     */
    public final static String CMD = "cmd";
    public final static String TIME = "t";
    public final static String IDX = "idx";
    public final static String SEEK = "seek";
    public final static String STORED_MUSIC_LIST = "stored_list";
    public final static String DELETE = "del";
    public final static String REPEAT = "repeat";
    public final static String RANDOM = "random";
    public final static String PLAY_PRESSED = "pp";
    public final static String RESULT_RECEIVER = "rr";
    public final static String MUSIC_INFO_THEAD = "mit";
    public final static String PLAY_SELECTED = "ps";
    public final static String PLAYING_INFO = "pi";
    public final static String ID = "id";
    /**
     * Matched as a result code rather than used as a session id: a result with code 716 carries
     * the real audio session id under ID, which is stored in audioSessionId for the equalizer.
     */
    public final static int AUDIO_SESSION_ID = 716;
    public final static String NEXT = "next";
    public final static String PREVIOUS = "previous";
    public final static String LOAD = "load";
    public final static String MUSIC_NAME = "mn";
    public final static String DESTROY = "destroy";
    /**
     * Name of both the preferences file and the key that hold the next time, in epoch
     * milliseconds, at which an interstitial may be shown.
     */
    public final static String AD_TIME = "ad_time";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, so two hours pass between ad opportunities.
     */
    public final static long AD_PERIOD_TIME = 2 * 60 * 60 * 1000;

    private Fragment folderSelectionFragment;
    private Fragment equalizerFragment;
    /**
     * Full list of songs scanned from the chosen folders, sorted by Music's natural order in
     * refreshMusicList; indexes sent to the service refer to this list.
     */
    private ArrayList<Music> musics;
    /**
     * List the rows currently display: the same object as musics outside a search, or a separate
     * sorted subset after search() runs, so row positions must be read through it.
     */
    private ArrayList<Music> musicsChangeable;
    private ImageView btnPlay;
    private ImageView btnNext;
    private ImageView btnPrevious;
    private ImageView btnShuffle;
    private ImageView btnRepeat;
    private ImageView btnSearch;
    private ImageView btnFirstSearch;
    private ImageView btnDrawerShow;
    private ListView musicListView;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private SeekBar mSeekBar;
    private MyResultReceiver myResultReceiver;
    private TextView tvCurrentTime;
    private TextView tvMaxTime;
    private TextView tvFullMusicName;
    private EditText editTxtSearch;
    private RelativeLayout initialLayout;
    private RelativeLayout layout;
    private MusicListAdapter mAdapter;
    private Handler mHandler;
    private ActionBar actionBar;
    private Intent service;
    private Intent UIUpdaterIntent;
    private UIUpdater UIUpdaterRunnable;
    private InterstitialAd mInterstitialAd;

    private FragmentTransaction transaction;

    private Context context;
    /**
     * Received from the service under result code AUDIO_SESSION_ID and handed to the equalizer
     * fragment; stays 0 until that result arrives.
     */
    private int audioSessionId = 0;
    /**
     * Index in musics of the song last reported by the service; starting at -1 lets the first
     * report with any valid index refresh the length, max time and title.
     */
    private int currentMusicIdx = -1;
    /**
     * Limits the rescan of the saved folders to the first onResume of this instance, rather than
     * every return to the foreground.
     */
    private boolean loadPreviousData = true;
    private boolean repeating = false;
    private boolean randomMode = false;
    private boolean paused = false;
    /**
     * Toggled by btnFirstSearch; while true the search box replaces the title, shuffle and repeat
     * controls.
     */
    private boolean onSearchMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("onCreate()");
        super.onCreate(savedInstanceState);

        // The bar starts hidden; it appears only while a drawer fragment is on the back stack and
        // is hidden again by the listener below, by onSupportNavigateUp, or by the folder
        // callback.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF383838")));

        context = getApplicationContext();
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            actionBar.show();
                        } else {
                            actionBar.hide();
                        }
                    }
                });

        // The handler is built on the main thread here, so results given to MyResultReceiver and
        // the UIUpdater reposts both run on the thread that may touch views.
        mHandler = new Handler();
        UIUpdaterRunnable = new UIUpdater();
        myResultReceiver = new MyResultReceiver(mHandler);

        setContentView(R.layout.drawer_layout);
        layout = (RelativeLayout) findViewById(R.id.main_layout_rl);

        folderSelectionFragment = new FolderSelectionFragment();
        equalizerFragment = new EqualizerFragment();

        // After a recreation the full list comes back from the serialized packet written in
        // onSaveInstanceState, so the saved songs can be shown before the background rescan
        // finishes.
        if (savedInstanceState != null) {
            MusicListPacket pack = (MusicListPacket) savedInstanceState.getSerializable(STORED_MUSIC_LIST);
            musics = pack.getMusicList();
        }

        // A fresh start gets an empty list; musicsChangeable then shares that same instance, so
        // in-place changes to musics also show in the rows.
        if (musics == null)
            musics = new ArrayList<Music>();
        musicsChangeable = musics;

        // One reusable playing-info request, resent by UIUpdater every 500 ms.
        UIUpdaterIntent = new Intent(context, PlaybackService.class);
        UIUpdaterIntent.putExtra(CMD, PLAYING_INFO);
        // First contact with the service hands it the receiver; this same intent is later given to
        // stopService in onDestroy.
        service = new Intent(context, PlaybackService.class);
        service.putExtra(CMD, RESULT_RECEIVER);
        service.putExtra(RESULT_RECEIVER, myResultReceiver);
        startService(service);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        musicListView = (ListView) findViewById(R.id.musicList);

        // Two labels from the drawer_items array are paired by position with two icons; positions
        // 0 and 1 are the ones the click listener below handles.
        mDrawerList.setAdapter(new DrawerListAdapter(context,
                getResources().getStringArray(R.array.drawer_items),
                new int[]{R.drawable.ic_action_collection, R.drawable.ic_action_sort_by_size}));

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (position == 0) {
                    actionBar.setTitle(getString(R.string.folders));
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    // Replacing the main layout and adding to the back stack makes the back-stack
                    // listener show the action bar; up navigation or back pops it.
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout_rl, folderSelectionFragment);
                    transaction.addToBackStack("fol");
                    transaction.commit();
                }
                if (position == 1) {
                    actionBar.setTitle(getString(R.string.equalizer));
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    // The equalizer reads the session id from its arguments, so it gets whichever
                    // id has arrived so far, or 0.
                    Bundle bundle = new Bundle();
                    bundle.putInt(ID, audioSessionId);
                    equalizerFragment.setArguments(bundle);
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout_rl, equalizerFragment);
                    transaction.addToBackStack("eq");
                    transaction.commit();
                }
            }
        });

        buttonsInicialization();

        mAdapter = new MusicListAdapter(context, musics);
        musicListView.setAdapter(mAdapter);
        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The path comes from the displayed row, while the index is the song's position in
                // the full list; e.g. in a filtered list of three rows, row 0 may be index 17 of
                // musics, and 17 is what the service receives.
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, PLAY_SELECTED);
                intent.putExtra(MUSIC_PATH, musicsChangeable.get(position).getPath());
                intent.putExtra(IDX, musics.indexOf(musicsChangeable.get(position)));
                startService(intent);
            }
        });

        musicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setItems(R.array.dialog_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int pos) {
                        // The row pressed is taken from the shown list, which a search filter may
                        // have narrowed.
                        final Music music = musicsChangeable.get(position);
                        if (pos == 0) { // share
                            // Shares the file through a chooser, with its path parsed as the
                            // stream Uri and a generic audio MIME type.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(music.getPath()));
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                        } else if (pos == 1) { // delete
                            // A second dialog confirms the deletion before anything is removed.
                            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(MainActivity.this);
                            deleteBuilder.setMessage(getString(R.string.sure) + " " +
                                    music.getFullname() + " " + getString(R.string.from_device));
                            deleteBuilder.setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dial, int id) {
                                            File delFile = new File(music.getPath());
                                            // A file that stays on the device keeps its row.
                                            if (!delFile.delete()) return;
                                            // The service is sent the song's index in the full
                                            // list, whose order its own copy shares; the row also
                                            // leaves a filtered list.
                                            int idx = musics.indexOf(music);
                                            // Keeps currentMusicIdx on the same song after the
                                            // removal shifts later items; e.g. with song 5 playing
                                            // and song 2 deleted it becomes 4, while deleting song
                                            // 7 leaves it at 5.
                                            if (idx < currentMusicIdx) currentMusicIdx--;
                                            musics.remove(music);
                                            // When no filter is active both names refer to one
                                            // list, so this second remove finds nothing; with a
                                            // filter it drops the row from the displayed subset.
                                            musicsChangeable.remove(music);
                                            mAdapter.notifyDataSetChanged();
                                            // The service is told which full-list index to drop,
                                            // so its list stays aligned with musics.
                                            Intent intent = new Intent(context, PlaybackService.class);
                                            intent.putExtra(CMD, DELETE);
                                            intent.putExtra(DELETE, idx);
                                            startService(intent);
                                        }
                                    });
                            deleteBuilder.setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dial, int id) {
                                            dial.dismiss();
                                        }
                                    });
                            deleteBuilder.show();
                            // The item dialog closes once the confirmation is up, leaving only the
                            // yes/no choice on screen.
                            dialogInterface.dismiss();
                        }
                    }
                });
                builder.show();
                // Returning true consumes the long press, so no item click, and therefore no play
                // command, follows it.
                return true;
            }
        });

        // Until the first background load finishes, every child of the main layout is hidden and
        // the initial layout is shown over them; onPostExecute in onResume removes it and reveals
        // the children.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        initialLayout = (RelativeLayout) inflater.inflate(R.layout.initial_layout, null);
        layout.addView(initialLayout);

        // When an ad is closed, the next one is requested at once and the deadline moves two hours
        // past that moment.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                SharedPreferences sharedPreferences = getSharedPreferences(AD_TIME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(AD_TIME, System.currentTimeMillis() + AD_PERIOD_TIME);
                editor.commit();
            }
        });
        // A zero reading means no deadline was ever stored, so a first launch waits two hours
        // before any ad; e.g. a launch at time T stores T + 7,200,000.
        requestNewInterstitial();
        SharedPreferences sharedPreferences = getSharedPreferences(AD_TIME, Context.MODE_PRIVATE);
        long time = sharedPreferences.getLong(AD_TIME, 0);
        if (time == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(AD_TIME, System.currentTimeMillis() + AD_PERIOD_TIME);
            editor.commit();
        }
    }

    /**
     * Builds a default request and starts loading into the single interstitial; called at start,
     * after each close, and from onResume when the ad is neither loaded nor loading.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Must run after setContentView, since it looks up views in the inflated drawer layout; it
     * binds the controls and sets listeners that mostly just send a command to the service.
     */
    public void buttonsInicialization() {
        btnDrawerShow = (ImageView) findViewById(R.id.btnDrawerShow);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        // Max stays 0 until the receiver reports the first song's length.
        mSeekBar.setMax(0);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        btnNext = (ImageView) findViewById(R.id.btnNext);
        btnPrevious = (ImageView) findViewById(R.id.btnPrevious);
        btnShuffle = (ImageView) findViewById(R.id.btnShuffle);
        btnRepeat = (ImageView) findViewById(R.id.btnRepeat);
        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        btnFirstSearch = (ImageView) findViewById(R.id.btnFirstSearch);
        tvCurrentTime = (TextView) findViewById(R.id.txtCurrentTime);
        tvMaxTime = (TextView) findViewById(R.id.txtMaxTime);
        tvFullMusicName = (TextView) findViewById(R.id.txtMusicInfo);
        // The title's selected state is switched off while search mode hides it and switched back
        // on when it returns.
        tvFullMusicName.setSelected(true);
        editTxtSearch = (EditText) findViewById(R.id.searchText);
        // Only the keyboard's search action is handled; other actions return false and keep their
        // default behaviour.
        editTxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                return handled;
            }
        });
        // Filtering is live: every edit reruns search(), which ignores empty text and so leaves
        // the last filter in place when the box is cleared.
        editTxtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                search();
            }
        });
        // The search box and its button stay hidden until search mode is entered.
        btnSearch.setVisibility(View.INVISIBLE);
        editTxtSearch.setVisibility(View.INVISIBLE);
        // Play, next, previous, shuffle and repeat only send a command; their icons change later
        // from the service's results, not here.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, PLAY_PRESSED);
                startService(intent);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, NEXT);
                startService(intent);
            }
        });
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, PREVIOUS);
                startService(intent);
            }
        });
        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, RANDOM);
                startService(intent);
            }
        });
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, REPEAT);
                startService(intent);
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Toggles search mode; entering it shows the box, focuses it and asks for the soft
        // keyboard, while leaving it hides the box and restores the title and controls.
        btnFirstSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onSearchMode) {
                    onSearchMode = true;

                    btnFirstSearch.setImageResource(R.drawable.ic_action_cancel);
                    tvFullMusicName.setSelected(false);
                    tvFullMusicName.setVisibility(View.INVISIBLE);
                    btnShuffle.setVisibility(View.INVISIBLE);
                    btnRepeat.setVisibility(View.INVISIBLE);
                    btnSearch.setVisibility(View.VISIBLE);
                    editTxtSearch.setVisibility(View.VISIBLE);
                    editTxtSearch.setEnabled(true);
                    editTxtSearch.requestFocus();
                    editTxtSearch.requestFocusFromTouch();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editTxtSearch, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    onSearchMode = false;

                    btnFirstSearch.setImageResource(R.drawable.ic_action_search);
                    btnSearch.setVisibility(View.INVISIBLE);
                    editTxtSearch.setEnabled(false);
                    editTxtSearch.setVisibility(View.INVISIBLE);
                    tvFullMusicName.setVisibility(View.VISIBLE);
                    tvFullMusicName.setSelected(true);
                    btnShuffle.setVisibility(View.VISIBLE);
                    btnRepeat.setVisibility(View.VISIBLE);
                    // Leaving search points the rows back at the full list and discards any
                    // filter; the typed text stays in the hidden box.
                    musicsChangeable = musics;
                    mAdapter.setMusicList(musics);
                }
            }
        });
        btnDrawerShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Case-insensitive substring filter over the full list: the text is trimmed and lowercased, so
     * "  Rock " becomes "rock" and matches any full name containing rock in any case. Matches are
     * sorted into a new list that becomes the displayed one, leaving musics untouched; empty text
     * changes nothing.
     */
    private void search() {
        String text = editTxtSearch.getText().toString().trim().toLowerCase();
        if (!text.isEmpty()) {
            ArrayList<Music> tempMusics = new ArrayList<>();
            for (Music m : musics) {
                if (m.getFullname().toLowerCase().contains(text)) {
                    tempMusics.add(m);
                }
            }
            Collections.sort(tempMusics);
            musicsChangeable = tempMusics;
            mAdapter.setMusicList(musicsChangeable);
        }
    }

    /**
     * Called by the folder fragment. On RESULT_OK with data, the reset command is sent before the
     * rescan, and the rebuilt list then reaches the service through refreshMusicList; the drawer
     * is closed on any RESULT_OK, while RESULT_CANCELED only hides the bar.
     */
    @Override
    public void loadFoldersCallback(int resultCode, Intent data) {
        log("onActivityResult()");
        if (resultCode == RESULT_OK) {
            if (data != null) {
                actionBar.hide();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra(CMD, RESET);
                startService(intent);
                loadMusicList(data.getStringArrayListExtra(FOLDER_LIST));
            }
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (resultCode == RESULT_CANCELED) {
            actionBar.hide();
        }
    }

    /**
     * Rebuilds musics in place, so the adapter's reference stays valid; only the direct children
     * of each folder are scanned, with no recursion into subfolders.
     */
    private void loadMusicList(ArrayList<String> paths) {
        musics.clear();
        for (String s : paths) {
            File file = new File(s);
            File[] files = file.listFiles();
            // listFiles returns null for a path that is not a readable directory; such paths are
            // skipped here but are still saved below.
            if (files == null)
                continue;
            for (File f : files) {
                // Extensions are matched case-sensitively on the path, so a file ending in .MP3 is
                // not picked up.
                if (f.getPath().endsWith(".mp3") || f.getPath().endsWith(".aac") ||
                        f.getPath().endsWith(".flac") || f.getPath().endsWith(".wav") ||
                        f.getPath().endsWith(".mid") || f.getPath().endsWith(".ogg") ||
                        f.getPath().endsWith(".mkv") || f.getPath().endsWith(".xmf") ||
                        f.getPath().endsWith(".mxmf") || f.getPath().endsWith(".rtttl") ||
                        f.getPath().endsWith(".rtx") || f.getPath().endsWith(".ota") ||
                        f.getPath().endsWith(".imy") || f.getPath().endsWith(".m4a")) {
                    Music m = new Music(f.getPath());
                    // Songs whose Music object has no name are dropped.
                    if (m.getMusicName() != null)
                        musics.add(m);
                }
            }
        }

        // The folder paths, not the songs, are stored as a set, so duplicate folders collapse and
        // their order is lost; commit writes synchronously before the refresh.
        SharedPreferences sp = getSharedPreferences(STORED_MUSIC_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putStringSet(STORED_MUSIC_LIST, new HashSet<>(paths));
        spe.commit();

        refreshMusicList();
    }

    /**
     * Runs the same scan as loadMusicList over the saved folder set, but returns a new list
     * instead of touching musics, since it runs on a background thread from onResume. Returns an
     * empty list if no folders were ever saved; the order follows the set's iteration until
     * refreshMusicList sorts it.
     */
    private ArrayList<Music> loadPreviousMusicList() {
        SharedPreferences sp = getSharedPreferences(STORED_MUSIC_LIST, Context.MODE_PRIVATE);
        Set<String> musicSet = sp.getStringSet(STORED_MUSIC_LIST, null);
        ArrayList<Music> tempMusics = new ArrayList<>();
        if (musicSet != null) {
            tempMusics.clear();
            for (String s : musicSet) {
                File file = new File(s);
                if (file.listFiles() != null) {
                    for (File f : file.listFiles()) {
                        if (f.getPath().endsWith(".mp3") || f.getPath().endsWith(".aac") ||
                                f.getPath().endsWith(".flac") || f.getPath().endsWith(".wav") ||
                                f.getPath().endsWith(".mid") || f.getPath().endsWith(".ogg") ||
                                f.getPath().endsWith(".mkv") || f.getPath().endsWith(".xmf") ||
                                f.getPath().endsWith(".mxmf") || f.getPath().endsWith(".rtttl") ||
                                f.getPath().endsWith(".rtx") || f.getPath().endsWith(".ota") ||
                                f.getPath().endsWith(".imy") || f.getPath().endsWith(".m4a")) {
                            Music m = new Music(f.getPath());
                            if (m.getMusicName() != null)
                                tempMusics.add(m);
                        }
                    }
                }
            }
        }
        return tempMusics;
    }

    /**
     * Sorts the full list, clears any filter by pointing the rows back at it, and sends the sorted
     * list to the service as a serializable packet with the load command, so the service receives
     * the same order that row indexes are computed against.
     */
    private void refreshMusicList() {
        Collections.sort(musics);
        musicsChangeable = musics;
        mAdapter.notifyDataSetChanged();
        Intent intent = new Intent(context, PlaybackService.class);
        intent.putExtra(CMD, LOAD);
        intent.putExtra(STORED_MUSIC_LIST, new MusicListPacket(musics));
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (loadPreviousData) {
            loadPreviousData = false;
            // The folder rescan touches the file system, so it runs in doInBackground;
            // onPostExecute then swaps the result in on the main thread.
            AsyncTask<Void, Void, ArrayList<Music>> loadData = new AsyncTask<Void, Void, ArrayList<Music>>() {
                @Override
                protected ArrayList<Music> doInBackground(Void... voids) {
                    return loadPreviousMusicList();
                }

                @Override
                protected void onPostExecute(ArrayList<Music> m) {
                    // Drops the initial layout and reveals the children hidden in onCreate; the
                    // search box and button are hidden again because the loop made them visible
                    // too.
                    layout.removeView(initialLayout);
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        layout.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    btnSearch.setVisibility(View.INVISIBLE);
                    editTxtSearch.setVisibility(View.INVISIBLE);
                    tvFullMusicName.setVisibility(View.VISIBLE);
                    tvFullMusicName.setSelected(true);
                    // The old list is emptied before the reference changes, and the adapter is
                    // pointed at the new list before refreshMusicList sorts it and sends it to the
                    // service.
                    musics.clear();
                    musics = m;
                    mAdapter.setMusicList(musics);
                    refreshMusicList();
                }
            };
            loadData.execute();
        }

        mAdapter.notifyDataSetChanged();
        // Starts polling immediately; onStop removes the callback.
        mHandler.post(UIUpdaterRunnable);

        // An ad is shown only once the stored deadline has passed; if none is ready, a load is
        // started unless one is already in progress. The deadline moves only when an ad is closed,
        // so every resume past it tries again.
        long time = getSharedPreferences(AD_TIME, Context.MODE_PRIVATE).getLong(AD_TIME, 0);
        if (time != 0 && time < System.currentTimeMillis()) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                if (!mInterstitialAd.isLoading()) {
                    requestNewInterstitial();
                }
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops the 500 ms polling while the activity is not visible.
        mHandler.removeCallbacks(UIUpdaterRunnable);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the playback service started in onCreate when this activity is destroyed.
        stopService(service);
        super.onDestroy();
    }

    private void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Only drags by the user send a seek, so the receiver's own setProgress calls, which are not
     * from the user, never echo back to the service; the time label updates at once rather than
     * waiting for the next report.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser) {
        if (changedByUser) {
            tvCurrentTime.setText(timeFormater(progress));
            Intent intent = new Intent(context, PlaybackService.class);
            intent.putExtra(CMD, SEEK);
            intent.putExtra(SEEK, progress);
            startService(intent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Formats seconds as mm:ss below one hour and as h:mm:ss from one hour up: 75 gives 01:15,
     * while 3725 gives h = 1, m = (3725 - 3600) / 60 = 2, sg = 3725 - 3720 = 5, so 1:02:05.
     */
    public String timeFormater(int segs) {
        String s = null;
        if (segs < 3600) {
            s = String.format("%02d:%02d", segs / 60, segs % 60);
        } else {
            int h = (segs / 3600);
            int m = ((segs - (3600 * h)) / 60);
            int sg = (segs - ((3600 * h) + (m * 60)));
            s = String.format("%d:%02d:%02d", h, m, sg);
        }
        return s;
    }

    /**
     * Receives the service's results on mHandler and updates the controls according to the result
     * code; codes other than the four handled are ignored.
     */
    public class MyResultReceiver extends ResultReceiver {

        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // A progress update carries position, length, index and name, with missing ints read
            // as 0, or -1 for the index.
            if (resultCode == RECEIVER_RESULTCODE && data != null) {
                int seg = data.getInt(SEEK, 0);
                int musicTime = data.getInt(TIME, 0);

                if (mSeekBar != null) {
                    // Length, max time and title are reset only when the reported index changes,
                    // so regular updates for the same song only move the progress.
                    if (currentMusicIdx != data.getInt(IDX, -1)) {
                        currentMusicIdx = data.getInt(IDX, -1);
                        mSeekBar.setMax(musicTime);
                        tvMaxTime.setText(timeFormater(musicTime));
                        tvFullMusicName.setText(data.getString(MUSIC_NAME));
                    }

                    // Any progress update shows the pause icon; a result with BTNSTATE_RESULTCODE
                    // switches it back to play.
                    btnPlay.setImageResource(R.drawable.ic_action_pause_over_video);
                    mSeekBar.setProgress(seg);
                    tvCurrentTime.setText(timeFormater(seg));

                    // Missing flags read as false, so an absent key shows the disabled icon.
                    if (data.getBoolean(REPEAT)) {
                        btnRepeat.setImageResource(R.drawable.ic_action_repeat_enabled);
                    } else {
                        btnRepeat.setImageResource(R.drawable.ic_action_repeat_disabled);
                    }
                    if (data.getBoolean(RANDOM)) {
                        btnShuffle.setImageResource(R.drawable.ic_action_shuffle_enabled);
                    } else {
                        btnShuffle.setImageResource(R.drawable.ic_action_shuffle_disabled);
                    }
                }
            } else if (resultCode == BTNSTATE_RESULTCODE && data != null) {
                btnPlay.setImageResource(R.drawable.ic_action_play_over_video);
                if (data.getBoolean(REPEAT)) {
                    btnRepeat.setImageResource(R.drawable.ic_action_repeat_enabled);
                } else {
                    btnRepeat.setImageResource(R.drawable.ic_action_repeat_disabled);
                }
                if (data.getBoolean(RANDOM)) {
                    btnShuffle.setImageResource(R.drawable.ic_action_shuffle_enabled);
                } else {
                    btnShuffle.setImageResource(R.drawable.ic_action_shuffle_disabled);
                }
            } else if (resultCode == DESTROY_RESULTCODE) {
                // Lets the service close this activity; no data is needed for this code.
                finish();
            } else if (resultCode == AUDIO_SESSION_ID && data != null) {
                audioSessionId = data.getInt(ID, 0);
            }
        }
    }

    /**
     * Saves the full list, not the filtered one, as a serializable MusicListPacket under
     * STORED_MUSIC_LIST, which onCreate and onRestoreInstanceState read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        log("onSaveInstanceState() " + Integer.toString(musics.size()));
        log(Integer.toString(musics.size()));
        saveInstanceState.putSerializable(STORED_MUSIC_LIST, new MusicListPacket(musics));
        super.onSaveInstanceState(saveInstanceState);
    }

    /**
     * Reloads musics from the packet saved in onSaveInstanceState after the base class restores
     * view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        log("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            log("savedInstanceState != null");
            MusicListPacket pack = (MusicListPacket) savedInstanceState.getSerializable(STORED_MUSIC_LIST);
            musics = pack.getMusicList();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the bar and pops the top drawer fragment; returning true marks up navigation as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        actionBar.hide();
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Self-rescheduling poll: each run sends the playing-info command and posts itself again 500
     * ms later, until onStop removes it.
     */
    public class UIUpdater implements Runnable {
        @Override
        public void run() {
            startService(UIUpdaterIntent);
            mHandler.postDelayed(this, 500);
        }
    }
}
