/*
 * Plays songs through the main activity and the real PlaybackService the host runs, checking the
 * player, the screen and notification 54 after each step. library() stores one folder of three
 * songs. player() reads the service's MediaPlayer, so it needs the service to be running.
 * assertPlaying accepts any of several songs wherever shuffle leaves the choice open. Screen text
 * is read after elapse lets the activity's 500 ms poll run. The tests also cover focus loss, noisy
 * output, deleted songs, new lists and the end of the service.
 */
package com.elritro.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5, 6, 11, 12 and 15: playing, from the screen and from the notification. */
public class PlaybackTest extends AppHost {
    /**
     * Set by library(); b has no title tag, so its row and info show the file name b.
     */
    File a, b, c;

    private void library() throws Exception {
        a = song("m", "a.mp3", "Alpha", "Ann");
        b = song("m", "b.mp3", null, "Bob");
        c = song("m", "c.mp3", "Gamma", "Cy");
        launchWith(a, b, c);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View notificationView() {
        Notification n = shadowOf(notifications()).getNotification(54);
        // Inflates the notification's RemoteViews into a fresh frame so its text and buttons can
        // be read and clicked.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "mMediaPlayer");
    }

    /** One of these songs plays. */
    private void assertPlaying(File... songs) {
        assertTrue(player().isPlaying());
        List<DataSource> sources = new ArrayList<>();
        for (File f : songs) sources.add(DataSource.toDataSource(f.getPath()));
        // The shadow player's data source tells which file was given to the player.
        assertTrue(sources.contains(shadowOf(player()).getDataSource()));
    }

    /** The service is gone, its player released and its notification cancelled. */
    private void assertStopped(MediaPlayer p) {
        assertNull(service);
        // END is the state a MediaPlayer reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertNull(shadowOf(notifications()).getNotification(54));
    }

    @Test
    public void tappedSongPlaysAndTheScreenShowsIt() throws Exception {
        library();
        clickRow(R.id.musicList, 1);
        assertPlaying(b);
        assertEquals("b - Bob", text(R.id.txtMusicInfo));
        // The screen shows two-digit minutes, 03:20 for the 200000 ms song, where Music's own
        // label is 3:20.
        assertEquals("03:20", text(R.id.txtMaxTime));
        assertEquals(R.drawable.ic_action_pause_over_video, icon(R.id.btnPlay));
        assertEquals("b - Bob", ((TextView) notificationView().findViewById(R.id.txtNotMusicName)).getText());
        elapse(3500);
        assertEquals("00:03", text(R.id.txtCurrentTime));
        // After 3500 ms the bar reads 3, so its progress counts whole seconds.
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void playPauseResumesAndTheSongsFollowEachOther() throws Exception {
        library();
        click(R.id.btnPlay);
        assertPlaying(a);
        elapse(2000);
        click(R.id.btnPlay);
        // 600 ms covers one 500 ms poll, which brings the icon to the paused state.
        elapse(600);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_action_play_over_video, icon(R.id.btnPlay));
        int at = player().getCurrentPosition();
        click(R.id.btnPlay);
        assertPlaying(a);
        // Play after pause must continue at the same position, not restart the song.
        assertEquals(at, player().getCurrentPosition());
        click(R.id.btnNext);
        assertPlaying(b);
        // Waiting the full song length lets b complete, and completion moves on to c with the
        // screen following.
        elapse(SONG_MS);
        assertPlaying(c);
        assertEquals("Gamma - Cy", text(R.id.txtMusicInfo));
        assertEquals(R.drawable.ic_action_pause_over_video, icon(R.id.btnPlay));
    }

    @Test
    public void previousWrapsRestartsPastFiveSecondsAndTheBarSeeks() throws Exception {
        library();
        // Previous from the first song wraps to the last, and next from the last wraps to the
        // first.
        click(R.id.btnPrevious);
        assertPlaying(c);
        click(R.id.btnNext);
        assertPlaying(a);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        pump();
        // Progress 100 seeks to 100000 ms, since the bar counts seconds.
        assertEquals(100000, player().getCurrentPosition());
        click(R.id.btnPrevious);
        assertPlaying(a);
        // At 100 s into a, past five seconds, previous restarts a at 0 instead of going back to c.
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void playAfterChoosingNewFoldersStartsTheFirstSongOfTheNewList() throws Exception {
        library();
        clickRow(R.id.musicList, 1);
        File d = song("n", "d.mp3", "Delta", "Di");
        song("n", "e.mp3", "Echo", null);
        openFolders();
        accept("n");
        click(R.id.btnPlay);
        // The song tapped before was b of the old list; play now starts d, the first row of the
        // new one.
        assertPlaying(d);
        elapse(600);
        assertEquals("Delta - Di", text(R.id.txtMusicInfo));
    }

    @Test
    public void shuffleAndRepeatShowTheirStateRepeatReplaysAndShufflePreviousRetraces() throws Exception {
        library();
        clickRow(R.id.musicList, 0);
        click(R.id.btnRepeat);
        elapse(600);
        assertEquals(R.drawable.ic_action_repeat_enabled, icon(R.id.btnRepeat));
        assertEquals(R.drawable.ic_action_shuffle_disabled, icon(R.id.btnShuffle));
        elapse(SONG_MS);
        // With repeat on, a finishes and then a plays again.
        assertPlaying(a);

        click(R.id.btnRepeat);
        click(R.id.btnShuffle);
        elapse(600);
        assertEquals(R.drawable.ic_action_repeat_disabled, icon(R.id.btnRepeat));
        assertEquals(R.drawable.ic_action_shuffle_enabled, icon(R.id.btnShuffle));
        click(R.id.btnNext);
        click(R.id.btnNext);
        click(R.id.btnPrevious);
        click(R.id.btnPrevious);
        // Two previous presses undo two shuffled next presses, ending on a again.
        assertPlaying(a);
    }

    @Test
    public void theAppRunsOnWhenThePlayingSongOrTheHistoryLeavesTheList() throws Exception {
        library();
        song("m", "h.mp3", "Hotel", null);
        File e = song("n", "e.mp3", "Echo", "Ed");
        openFolders();
        // Folder m now holds Alpha, b, Gamma and Hotel, so Hotel is row 3.
        accept("m");

        // The playing song, the last row, is deleted: the player stops.
        clickRow(R.id.musicList, 3);
        longPress(3, 1);
        confirmDelete();
        elapse(600);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_action_play_over_video, icon(R.id.btnPlay));

        // Paused on the last row, then a shorter list: play starts its first song.
        clickRow(R.id.musicList, 2);
        click(R.id.btnPlay);
        openFolders();
        accept("n");
        click(R.id.btnPlay);
        assertPlaying(e);
        elapse(600);
        assertEquals("Echo - Ed", text(R.id.txtMusicInfo));

        // Shuffle's previous after the song played before was deleted.
        openFolders();
        accept("m");
        click(R.id.btnShuffle);
        clickRow(R.id.musicList, 0);
        click(R.id.btnNext);
        longPress(0, 1);
        confirmDelete();
        click(R.id.btnPrevious);
        elapse(600);
        // a was deleted, so previous must land on a song still in the list, b or c.
        assertPlaying(b, c);

        // Shuffle's previous after a new list.
        click(R.id.btnNext);
        click(R.id.btnNext);
        openFolders();
        accept("m");
        click(R.id.btnPlay);
        click(R.id.btnPrevious);
        elapse(600);
        // The list holds only b and c, so previous must pick one of them.
        assertPlaying(b, c);

        // A shorter list reaches the service while its last row plays: the player stops.
        clickRow(R.id.musicList, 1);
        // The packet carries a one-song list, so the playing row 1 no longer exists in the
        // service's list.
        ArrayList<Music> shorter = new ArrayList<>();
        shorter.add(new Music(b.getPath()));
        app.startService(new Intent(app, PlaybackService.class).putExtra(MainActivity.CMD, MainActivity.LOAD)
                .putExtra(MainActivity.STORED_MUSIC_LIST, new MusicListPacket(shorter)));
        elapse(600);
        assertFalse(player().isPlaying());
    }

    @Test
    public void notificationIsOngoingNamesTheSongAndItsButtonsCommandTheService() throws Exception {
        library();
        clickRow(R.id.musicList, 0);
        Notification n = shadowOf(notifications()).getNotification(54);
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = notificationView();
        assertEquals("Alpha - Ann", ((TextView) view.findViewById(R.id.txtNotMusicName)).getText());
        view.findViewById(R.id.btnNotNext).performClick();
        pump();
        assertPlaying(b);
        // The view is read again from the current notification before each press.
        notificationView().findViewById(R.id.btnNotPrevious).performClick();
        pump();
        assertPlaying(a);
        notificationView().findViewById(R.id.imgNotPlay).performClick();
        pump();
        assertFalse(player().isPlaying());
    }

    /** Play resumes the paused song where it stopped, holding the focus again. */
    private void assertPlayResumes() {
        int at = player().getCurrentPosition();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Object request = shadowOf(am).getLastAudioFocusRequest();
        click(R.id.btnPlay);
        assertPlaying(a);
        assertEquals(at, player().getCurrentPosition());
        // A new focus request object shows that play asked for audio focus again.
        assertNotSame(request, shadowOf(am).getLastAudioFocusRequest());
    }

    @Test
    public void losingFocusOrNoisyOutputPausesAndPlayResumes() throws Exception {
        library();
        clickRow(R.id.musicList, 0);
        elapse(1000);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss pauses playback, as do the full loss and the noisy broadcast below.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        assertPlayResumes();
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().isPlaying());
        assertPlayResumes();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pump();
        assertFalse(player().isPlaying());
        assertPlayResumes();

        // A focus loss after a folder choice stopped the player starts no song. A device's player
        // reports a pause while stopped as an error, which ends in completion.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        openFolders();
        accept("m");
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        elapse(600);
        // The info text stays Music Player, so no song was started.
        assertEquals("Music Player", text(R.id.txtMusicInfo));
    }

    @Test
    public void destroyCommandFinishesTheActivityAndStopsTheService() throws Exception {
        library();
        clickRow(R.id.musicList, 0);
        MediaPlayer p = player();
        app.startService(new Intent(app, PlaybackService.class).putExtra(MainActivity.CMD, MainActivity.DESTROY));
        pump();
        // The DESTROY command both finishes the activity and ends the service.
        assertTrue(activity.isFinishing());
        assertStopped(p);
    }

    @Test
    public void destroyingTheActivityStopsTheService() throws Exception {
        library();
        clickRow(R.id.musicList, 0);
        MediaPlayer p = player();
        controller.pause().stop().destroy();
        pump();
        // Destroying the activity alone is enough to stop the service and release its player.
        assertStopped(p);
    }
}
