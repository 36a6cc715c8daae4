/*
 * Drives the library screens as a user would: choosing folders, the sorted song list that follows,
 * search, rotation, a restart and the drawer's navigation. Each test starts the app through the
 * host and clicks through the screens. It then reads the rows shown and the commands sent to the
 * playback service.
 */
package com.elritro.musicplayer;

import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 7, 14 and 16: the library, search, rotation and navigation. */
public class LibraryTest extends AppHost {

    /** Each row of the folder screen as "name: count". */
    private List<String> folderRows() {
        ListView folders = (ListView) activity.findViewById(R.id.lvFolders);
        List<String> rows = new ArrayList<>();
        for (int i = 0; folders.getAdapter() != null && i < folders.getAdapter().getCount(); i++) {
            // Builds each row through the adapter so that its two text views can be read.
            View row = folders.getAdapter().getView(i, null, folders);
            rows.add(((TextView) row.findViewById(R.id.txtFolderName)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.txtMusicCount)).getText());
        }
        return rows;
    }

    /** Two folders of songs, one of other files; the rock folder chosen. */
    private void chooseRock() throws Exception {
        song("rock", "b.mp3", "Beta", null);
        song("rock", "a.ogg", "alpha", null);
        song("jazz", "c.flac", null, null);
        new File(card, "docs").mkdirs();
        // A folder holding no audio, which the folder screen must leave out.
        new File(card, "docs/readme.txt").createNewFile();
        launch();
        openFolders();
        // Compared as sets, so the screen's order doesn't matter; the counts show the singular and
        // plural labels.
        assertEquals(new TreeSet<>(Arrays.asList("jazz: 1 music", "rock: 2 musics")), new TreeSet<>(folderRows()));
        accept("rock");
    }

    @Test
    public void chosenFolderIsListedSortedAndSentToTheService() throws Exception {
        chooseRock();
        // alpha comes before Beta, so the sort ignores case; a plain string order would put Beta
        // first.
        assertEquals(Arrays.asList("alpha", "Beta"), rows());
        List<String> commands = commands();
        assertTrue(commands.lastIndexOf(MainActivity.RESET) >= 0);
        // The list is reset before the new one is loaded into the service; only the last of each
        // command is compared.
        assertTrue(commands.lastIndexOf(MainActivity.RESET) < commands.lastIndexOf(MainActivity.LOAD));
        assertNull(activity.findViewById(R.id.lvFolders));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void acceptWithNothingTickedChangesNothing() throws Exception {
        chooseRock();
        // Forgets the commands of the first choice, so only those of the empty accept are checked.
        sent.clear();
        openFolders();
        accept();
        assertEquals(Arrays.asList("alpha", "Beta"), rows());
        assertFalse(commands().contains(MainActivity.LOAD));
        assertNull(activity.findViewById(R.id.lvFolders));
    }

    @Test
    public void unmountedCardShowsTheError() throws Exception {
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openFolders();
        assertEquals(new ArrayList<String>(), folderRows());
        assertEquals(activity.getString(R.string.error_read_memory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void libraryIsKeptForTheNextStart() throws Exception {
        chooseRock();
        // The whole lifecycle ends before the second launch, so the rows can come only from what
        // was stored.
        controller.pause().stop().destroy();
        pump();
        launch();
        assertEquals(Arrays.asList("alpha", "Beta"), rows());
    }

    @Test
    public void listSurvivesRotation() throws Exception {
        chooseRock();
        // recreate gives a new activity object, which the host's helpers must read from.
        activity = controller.recreate().get();
        pump();
        assertEquals(Arrays.asList("alpha", "Beta"), rows());
    }

    @Test
    public void searchFiltersByFullNameAndCancelRestores() throws Exception {
        song("mix", "x.mp3", "Rain", "Zed");
        File sun = song("mix", "y.mp3", "Sun", "Rainer");
        song("mix", "z.mp3", "Cloud", null);
        launch();
        openFolders();
        accept("mix");
        assertEquals(Arrays.asList("Cloud", "Rain", "Sun"), rows());

        click(R.id.btnFirstSearch);
        assertTrue(shown(R.id.searchText));
        ((TextView) activity.findViewById(R.id.searchText)).setText("RAIN");
        pump();
        // RAIN matches Rain by its title and Sun by its artist Rainer, so the filter ignores case
        // and looks past the title.
        assertEquals(Arrays.asList("Rain", "Sun"), rows());
        sent.clear();
        clickRow(R.id.musicList, 1);
        assertEquals(sun.getPath(), sent.get(0).getStringExtra(MainActivity.MUSIC_PATH));
        // The index sent is Sun's place in the whole list, 2, not its row 1 in the filtered one.
        assertEquals(2, sent.get(0).getIntExtra(MainActivity.IDX, -1));

        click(R.id.btnFirstSearch);
        assertFalse(shown(R.id.searchText));
        assertEquals(Arrays.asList("Cloud", "Rain", "Sun"), rows());
    }

    @Test
    public void drawerScreensShowTheActionBarAndUpReturns() throws Exception {
        launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        click(R.id.btnDrawerShow);
        elapse(1000);
        // Robolectric draws no frames: this call stands for the one that ends the slide.
        drawer.computeScroll();
        pump();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        openFolders();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(activity.getString(R.string.folders), activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        pump();
        // Up leaves the folder screen and hides the action bar again.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNull(activity.findViewById(R.id.lvFolders));
    }
}
