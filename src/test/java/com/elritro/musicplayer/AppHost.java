package com.elritro.musicplayer;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: the memory card is a folder under target/ (surefire points
 * EXTERNAL_STORAGE at it), the media shadows are told what each test file holds, background tasks
 * run when pump() says so, and every intent the app starts is handed to one real PlaybackService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * 200000 ms is 3:20, the length every test song reports, both to the player and as a tag.
     */
    static final int SONG_MS = 200000;
    /**
     * Every player created reports this session; the equalizer screen is checked against it.
     */
    static final int SESSION_ID = 42;
    File card;
    Application app;
    PausedExecutorService background;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<PlaybackService> service;
    /**
     * Every intent handed to the service, in order. commands() reads CMD from these, and tests
     * clear the list to look only at later ones.
     */
    final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUpHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        card = new File(System.getenv("EXTERNAL_STORAGE"));
        // Emptied before each test, so files from an earlier test do not show up as folders.
        delete(card);
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any source plays for SONG_MS. The preparation delay of 0 lets prepare finish at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setAudioSessionId(SESSION_ID));
        background = new PausedExecutorService();
        // AsyncTasks queue on background and run only when pump calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** An audio file in a folder of the card, with the tags the metadata retriever answers. */
    File song(String folder, String file, String title, String artist) throws IOException {
        File f = new File(card, folder + "/" + file);
        f.getParentFile().mkdirs();
        f.createNewFile();
        // A null title or artist leaves that tag unset, so Music falls back to the file name for
        // the title.
        if (title != null) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if (artist != null) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        // Always set. A test that needs another length overrides it afterwards, as MusicTest does.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(SONG_MS));
        return f;
    }

    /** Starts the app with the folders of these songs stored, as a former choice left them. */
    MainActivity launchWith(File... songs) {
        Set<String> folders = new HashSet<>();
        // The stored value is the set of parent paths, so songs sharing a folder store it once.
        for (File f : songs) folders.add(f.getParent());
        app.getSharedPreferences(MainActivity.STORED_MUSIC_LIST, 0).edit()
                .putStringSet(MainActivity.STORED_MUSIC_LIST, folders).commit();
        return launch();
    }

    /** Starts the app as the launcher does and lets its stored-folder scan end. */
    MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry stops being MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /** Runs background tasks and the main looper, handing each started or stopped service on. */
    void pump() {
        // Each pass runs background tasks, then the main looper, then hands on one started or
        // stopped service. Started ones come first. It returns only when a pass finds no service
        // change and no queued task, since any step can queue work for the others.
        ShadowApplication shadowApp = shadowOf(app);
        while (true) {
            background.runAll();
            ShadowLooper.idleMainLooper();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                // Created on the first start and again after each stop, as the system would.
                if (service == null) service = Robolectric.buildService(PlaybackService.class).create();
                sent.add(started);
                // The start id is the count of intents sent so far, so ids keep rising across
                // service instances.
                service.get().onStartCommand(parcelled(started), 0, sent.size());
                // A service that called stopSelf is destroyed now, so later tests see service as
                // null.
                if (shadowOf(service.get()).isStoppedBySelf()) stopService();
            } else if (shadowApp.getNextStoppedService() != null) {
                stopService();
            } else if (!background.hasQueuedTasks()) {
                return;
            }
        }
    }

    /**
     * Android hands a service a copy of the intent, made through a Parcel: so does the host. A
     * ResultReceiver is a binder, which in one process stands for the same object.
     */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Rewound after writing; createFromParcel reads from the current position.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The original object is put back, so results the service sends reach the receiver the
        // activity made.
        if (intent.hasExtra(MainActivity.RESULT_RECEIVER)) {
            copy.putExtra(MainActivity.RESULT_RECEIVER, (ResultReceiver) intent.getParcelableExtra(MainActivity.RESULT_RECEIVER));
        }
        return copy;
    }

    private void stopService() {
        if (service != null) service.destroy();
        // Cleared so the next started intent builds a fresh service.
        service = null;
    }

    /** Lets time pass, with the activity's 500 ms poll running. */
    void elapse(int ms) {
        // Runs in 100 ms steps, rounding ms up: 3500 is 35 steps, and 50 is one step of 100 ms.
        // pump runs after each step, so services the poll starts are served in time.
        for (int t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            pump();
        }
    }

    void openFolders() {
        clickRow(R.id.drawer_list, 0);
    }

    /** Ticks the named rows of the folder screen and presses the action bar's accept. */
    void accept(String... names) {
        ListView folders = (ListView) activity.findViewById(R.id.lvFolders);
        // With no adapter, as when the card cannot be read, nothing is ticked and accept is still
        // pressed.
        for (int i = 0; folders.getAdapter() != null && i < folders.getAdapter().getCount(); i++) {
            // Each row whose name is listed is clicked once. Names with no row are ignored.
            if (Arrays.asList(names).contains(((Folder) folders.getAdapter().getItem(i)).getName())) {
                clickRow(R.id.lvFolders, i);
            }
        }
        click(R.id.action_accept);
    }

    /** Long-presses a row and picks an item of its menu: 0 share, 1 delete. */
    void longPress(int row, int item) {
        ListView list = (ListView) activity.findViewById(R.id.musicList);
        // The listener is called directly with no row view; the row number serves as both position
        // and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        pump();
    }

    void confirmDelete() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    List<String> commands() {
        List<String> commands = new ArrayList<>();
        // An intent without CMD adds null.
        for (Intent i : sent) commands.add(i.getStringExtra(MainActivity.CMD));
        return commands;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    void clickRow(int listId, int position) {
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        pump();
    }

    List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.musicList);
        List<String> names = new ArrayList<>();
        // Rows are read through Music.toString, which the tests compare to titles.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int icon(int id) {
        // The resource the drawable was built from, compared against R.drawable ids.
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
