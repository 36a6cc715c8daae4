/*
 * Tests the long-press menu of a song row, sharing and deleting, on a three-song library. Each
 * test builds the library, sometimes filters it, then long-presses a row and checks the result.
 * Checks cover the chooser intent, the file on disk, the rows left, the last intent in sent, and
 * the info text after time passes. The filtered tests check that the action takes the pressed
 * song, not the one at the same place in the full list.
 */
package com.elritro.musicplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the long-press menu of a row. */
public class ShareDeleteTest extends AppHost {
    File a, b, c;

    private void library() throws Exception {
        a = song("m", "a.mp3", "Alpha", "Ann");
        b = song("m", "b.mp3", "Beta", "Bob");
        c = song("m", "c.mp3", "Gamma", "Cy");
        launchWith(a, b, c);
    }

    /**
     * Opens the search box, types the filter and pumps so that the rows are filtered before the
     * test reads or presses them.
     */
    private void filter(String text) {
        click(R.id.btnFirstSearch);
        ((TextView) activity.findViewById(R.id.searchText)).setText(text);
        pump();
    }

    @Test
    public void shareSendsThePressedSongEvenWhileFiltered() throws Exception {
        library();
        filter("gam");
        // The second argument picks the menu entry: 0 leads to the share chooser here, and 1 leads
        // to the delete confirmation below.
        longPress(0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // Filtered row 0 is Gamma, so the stream must be c's path and not a's, which is row 0
        // unfiltered.
        assertEquals(Uri.parse(c.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesFileRowAndTheServiceEntryAndTheSongPlayingKeepsItsName() throws Exception {
        library();
        // Row 2 starts Gamma, so deleting Alpha, which sits above it, tests how the playing song's
        // index is kept.
        clickRow(R.id.musicList, 2);
        longPress(0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Alpha - Ann"));
        confirmDelete();
        assertFalse(a.exists());
        assertEquals(Arrays.asList("Beta", "Gamma"), rows());
        // The DELETE extra carries Alpha's index in the full list, which is 0.
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra(MainActivity.DELETE, -1));
        elapse(600);
        assertEquals("Gamma - Cy", text(R.id.txtMusicInfo));
        // Gamma is now the last of [Beta, Gamma], so Next lands on Beta.
        click(R.id.btnNext);
        elapse(600);
        assertEquals("Beta - Bob", text(R.id.txtMusicInfo));

        // The playing song deleted stops: its index would name the song after it.
        longPress(0, 1);
        confirmDelete();
        elapse(600);
        assertEquals("Music Player", text(R.id.txtMusicInfo));
        // The button shows the play icon again once playback stops.
        assertEquals(R.drawable.ic_action_play_over_video, icon(R.id.btnPlay));
    }

    @Test
    public void nextAfterDeletingARowAboveThePausedSongShowsTheSongPlaying() throws Exception {
        library();
        clickRow(R.id.musicList, 1);
        elapse(600);
        // Pauses Beta, the song at index 1, before Alpha above it is deleted.
        click(R.id.btnPlay);
        longPress(0, 1);
        confirmDelete();
        click(R.id.btnNext);
        elapse(600);
        // Beta shifted from index 1 to 0, so Next from it must give Gamma.
        assertEquals("Gamma - Cy", text(R.id.txtMusicInfo));
    }

    @Test
    public void deleteWhileFilteredTakesThePressedSong() throws Exception {
        library();
        filter("gam");
        longPress(0, 1);
        confirmDelete();
        assertFalse(c.exists());
        assertTrue(a.exists());
        assertEquals(Collections.emptyList(), rows());
        // Gamma's index in the full list is 2, though it was row 0 of the filtered list.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra(MainActivity.DELETE, -1));
        // Pressing search again shows the full list, now without Gamma.
        click(R.id.btnFirstSearch);
        assertEquals(Arrays.asList("Alpha", "Beta"), rows());
    }
}
