/*
 * Runs playback in a started service driven by intents carrying a "cmd" extra, sent by the
 * activity and by the notification's buttons; onBind returns null. It owns the playlist, one
 * MediaPlayer, the current index and the repeat, shuffle and pause flags, and reports state back
 * through the ResultReceiver that the "rr" command registers. getNextMusic and getPreviousMusic
 * choose an index and path, playMusic plays and announces it, and resetPlayer returns everything
 * to the no-track state. Audio-focus loss and noisy output pause playback through two inner
 * listeners.
 */
package com.elritro.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Stack;

public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Each PendingIntent gets its own request code: intents to the same service that differ only
     * in extras would otherwise match and share one PendingIntent, so every button would send the
     * same command.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 54;
    private static final int PLAY_REQUEST_CODE = 88;
    private static final int NEXT_REQUEST_CODE = 89;
    private static final int PREVIOUS_REQUEST_CODE = 90;

    /**
     * paused marks a track halted mid-play that "pp" should resume, as opposed to a stopped or
     * never-started player.
     */
    private boolean repeating, randomMode, paused;
    /**
     * -1 means no track chosen; otherwise it indexes musics and has to match the path being
     * played, since playMusic reads the notification title from that row.
     */
    private int currentMusicIdx;

    private MediaPlayer mMediaPlayer;

    private ArrayList<Music> musics;
    /**
     * Shuffle history: each random advance pushes the song being left, and "previous" in random
     * mode pops it.
     */
    private Stack<Music> musicStack;

    private ResultReceiver myResultReceiver;
    /**
     * One bundle reused for every report, so keys not rewritten keep their last values.
     */
    private Bundle data;

    private Notification mNotification;
    private NotificationManager notificationManager;

    private Context context;

    private UnplugReceiver receiver;
    private AudioManager am;
    private MyAudioFocusListener mAudioFocusListener;

    private Random random;


    public PlaybackService(){
        repeating = false;
        randomMode = false;
        paused = false;

        currentMusicIdx = -1;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        musicStack = new Stack<>();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();

        musics = new ArrayList<>();
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        data = new Bundle();
        random = new Random();

        receiver = new UnplugReceiver();
        // Registered here and unregistered in onDestroy; only the noisy-output broadcast reaches
        // the receiver.
        registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        mAudioFocusListener = new MyAudioFocusListener();

        // Has to follow the setup above: it sets notificationManager, which every later
        // notificationPublisher call needs.
        notificationInicialization();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cmd = null;
        // A sticky restart can deliver a null intent, which is ignored.
        if (intent != null) {
            cmd = intent.getStringExtra("cmd");
        }

        if (cmd != null) {
            switch (cmd) {
                case "pp":
                    if (!musics.isEmpty()) {
                        // Toggles play and pause. It resumes a track paused by "pp", a focus loss
                        // or noisy output, asking for the focus again; otherwise it advances to a
                        // new track.
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            paused = true;
                        } else if(paused){
                            am.requestAudioFocus(mAudioFocusListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
                            mMediaPlayer.start();
                            paused = false;
                        } else {
                            playMusic(getNextMusic());
                        }
                    }
                    break;

                case "next":
                    if (!musics.isEmpty()) {
                        // Clearing repeat makes getNextMusic move on instead of returning the
                        // current song.
                        repeating = false;
                        playMusic(getNextMusic());
                    }
                    break;
                case "previous":
                    if (!musics.isEmpty()) {
                        // Past five seconds into a playing track, "previous" restarts it: at 7200
                        // ms it seeks to 0, at 3000 ms it moves to the earlier song.
                        if (mMediaPlayer.isPlaying() && (mMediaPlayer.getCurrentPosition() > 5000)) {
                            mMediaPlayer.seekTo(0);
                        } else {
                            repeating = false;
                            playMusic(getPreviousMusic());
                        }
                    }
                    break;
                case "random":
                    // random and repeat only flip flags; the activity sees them in the next
                    // report.
                    if (randomMode) {
                        randomMode = false;
                    } else {
                        randomMode = true;
                    }
                    break;
                case "repeat":
                    if (repeating) {
                        repeating = false;
                    } else {
                        repeating = true;
                    }
                    break;

                case "seek":
                    if (!musics.isEmpty()) {
                        // The extra is in seconds; 90 becomes 90000 ms.
                        mMediaPlayer.seekTo(intent.getIntExtra("seek", 0) * 1000);
                    }
                    break;

                case "pause":
                    // A track chosen before, playing or paused, is dropped with its index, which
                    // names a row of the list that is about to be replaced.
                    if (currentMusicIdx != -1) {
                        resetPlayer();
                    }
                    break;

                case "load":
                    log("Loading MusicListPacket on Service.");
                    // Replaces the whole playlist. currentMusicIdx is kept: a folder choice resets
                    // it first, and a new activity sends the same folders scanned again; an index
                    // past the end of a shorter list leaves nothing to play on. The shuffle history
                    // held songs of the old list.
                    MusicListPacket pack = (MusicListPacket) intent.getSerializableExtra("stored_list");
                    musics = pack.getMusicList();
                    musicStack.clear();
                    if (currentMusicIdx >= musics.size()) resetPlayer();
                    break;

                case "destroy":
                    if (myResultReceiver != null) {
                        // The activity hears of the shutdown before stopSelf leads to onDestroy.
                        myResultReceiver.send(MainActivity.DESTROY_RESULTCODE, null);
                    }
                    stopSelf();
                    break;

                case "pi":
                    sendMusicInfo();
                    break;

                case "rr":
                    Bundle sessionId = new Bundle();
                    sessionId.putInt("id", mMediaPlayer.getAudioSessionId());

                    // Until this command stores a receiver, every report is skipped; the first
                    // message it gets is the player's audio session id.
                    myResultReceiver = intent.getParcelableExtra("rr");
                    myResultReceiver.send(MainActivity.AUDIO_SESSION_ID, sessionId);
                    break;

                case "ps":
                    String path = intent.getStringExtra("music_path");
                    // The index, 0 when absent, is taken as the row holding path, because
                    // playMusic takes the notification title from that row.
                    currentMusicIdx = intent.getIntExtra("idx", 0);
                    playMusic(path);
                    break;

                case "del":
                    int pos = intent.getIntExtra("del", -1);
                    // musics.remove returns the removed song, and removeAll drops every history
                    // entry that is the same object, as Music keeps Object's equals; e.g. with row
                    // 4 playing, deleting row 2 makes it row 3, deleting row 6 changes nothing.
                    if(pos != -1){
                        // The song also leaves the shuffle history.
                        musicStack.removeAll(Collections.singleton(musics.remove(pos)));
                        // A song removed above the playing one moves the playing one up a row; the
                        // playing song gone from the list leaves nothing to play on.
                        if (pos < currentMusicIdx) currentMusicIdx--;
                        else if (pos == currentMusicIdx) resetPlayer();
                    }
                    break;
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Auto-advance: with repeat on, getNextMusic returns the same song, so it loops; on an
        // empty list the null path is ignored.
        playMusic(getNextMusic());
    }

    @Override
    public void onDestroy() {
        // Releases focus, the receiver, the player and the ongoing notification, which would
        // otherwise stay after the service ends.
        am.abandonAudioFocus(mAudioFocusListener);
        unregisterReceiver(receiver);
        mMediaPlayer.release();

        notificationManager.cancel(NOTIFICATION_REQUEST_CODE);
        super.onDestroy();
    }

    /**
     * A null path, as getNextMusic returns for an empty list, does nothing. reset returns the
     * player to the idle state that setDataSource requires, whatever it was playing; prepare
     * blocks until the file is ready.
     */
    private void playMusic(String path) {
        if (path != null) {
            mMediaPlayer.reset();
            try {
                am.requestAudioFocus(mAudioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepare();
                mMediaPlayer.start();

                notificationPublisher(musics.get(currentMusicIdx).getFullname());
                sendMusicInfo();

            } catch (IOException e) {
                // The player stays reset and currentMusicIdx already points at the failed song, so
                // no notification or report follows.
                log("Cannot play " + path + ": " + e);
            }
        }
    }

    /**
     * Returns to the no-track state and tells the activity: title "Music Player", position and
     * length 0, index -1, plus the current flags.
     */
    private void resetPlayer() {
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        paused = false;

        currentMusicIdx = -1;

        data.putString("mn", "Music Player");
        data.putInt("seek", 0);
        data.putInt("t", 0);
        data.putInt("idx", currentMusicIdx);
        data.putBoolean("random", randomMode);
        data.putBoolean("repeat", repeating);

        if (myResultReceiver != null) {
            myResultReceiver.send(MainActivity.RECEIVER_RESULTCODE, data);
        }
    }

    /**
     * When playing, sends title, position and length in seconds and the index under
     * RECEIVER_RESULTCODE; e.g. 61500 ms becomes 61. Otherwise only the flags are refreshed under
     * BTNSTATE_RESULTCODE, the bundle still carrying the earlier keys.
     */
    public void sendMusicInfo(){
        if(mMediaPlayer.isPlaying()) {
            data.putString("mn", musics.get(currentMusicIdx).getFullname());
            data.putInt("seek", mMediaPlayer.getCurrentPosition() / 1000);
            data.putInt("t", mMediaPlayer.getDuration() / 1000);
            data.putInt("idx", currentMusicIdx);

            data.putBoolean("random", randomMode);
            data.putBoolean("repeat", repeating);

            if (myResultReceiver != null) {
                myResultReceiver.send(MainActivity.RECEIVER_RESULTCODE, data);
            }
        } else {
            if (myResultReceiver != null) {
                data.putBoolean("random", randomMode);
                data.putBoolean("repeat", repeating);
                myResultReceiver.send(MainActivity.BTNSTATE_RESULTCODE, data);
            }
        }
    }

    /**
     * Picks the next song and updates currentMusicIdx; it returns null only for an empty list.
     * Repeat takes precedence over shuffle.
     */
    private String getNextMusic() {
        String path = null;

        if(!musics.isEmpty()) {
            // Sequential: the last row wraps to the first, e.g. with 5 songs index 4 becomes -1
            // then 0, and -1 at start also gives 0; the shuffle history is dropped.
            if (!repeating && !randomMode) {
                if (currentMusicIdx == (musics.size() - 1)) {
                    currentMusicIdx = -1;
                }
                musicStack.clear();
                path = musics.get(++currentMusicIdx).getPath();

            } else if (!repeating && randomMode) {
                // Shuffle: the song being left is saved for "previous", and any row may be drawn,
                // the current one included.
                if (currentMusicIdx != -1) {
                    musicStack.push(musics.get(currentMusicIdx));
                }

                currentMusicIdx = random.nextInt(musics.size());
                path = musics.get(currentMusicIdx).getPath();
            } else {
                // Repeat: the current song again, or the first when none was chosen.
                if (currentMusicIdx == -1) {
                    currentMusicIdx = 0;
                }
                path = musics.get(currentMusicIdx).getPath();
            }
        }
        return path;
    }

    /**
     * Only called with a non-empty list, which random.nextInt and the wraparound rely on.
     */
    private String getPreviousMusic() {
        String path;
        if (randomMode) {
            if (!musicStack.isEmpty()) {
                // Shuffle with history: the popped song's row is found by a linear search for the
                // same object.
                Music m = musicStack.pop();
                int i = 0;

                // The history holds only songs of the list: "del" and "load" keep it so.
                for (Music mu : musics) {
                    if (mu.equals(m)) {
                        break;
                    } else {
                        i++;
                    }
                }
                currentMusicIdx = i;
                return m.getPath();
            } else {
                // Shuffle with no history left falls back to a random row.
                currentMusicIdx = random.nextInt(musics.size());
                path = musics.get(currentMusicIdx).getPath();
            }
        } else {
            // Sequential: from the first row or no track it wraps to the last, e.g. index 0 of 5
            // songs gives 4; otherwise it steps one row back.
            if (currentMusicIdx == 0 || currentMusicIdx == -1) {
                currentMusicIdx = musics.size() - 1;
                path = musics.get(currentMusicIdx).getPath();
            } else {
                path = musics.get(--currentMusicIdx).getPath();
            }
        }
        return path;
    }

    private void log(String msg) {
        Log.i("mp", msg);
    }


    /**
     * Called from onCreate; posts the idle notification right away so it exists before any track
     * plays.
     */
    public void notificationInicialization() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationPublisher("Music Player");

    }

    /**
     * Builds a fresh layout each time and posts it under the same id, replacing the previous
     * notification. Tapping the title or play image sends "pp", the arrows send "previous" and
     * "next", all back into onStartCommand.
     */
    private void notificationPublisher(String musicName){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews rvs = new RemoteViews(getPackageName(), R.layout.notification_layout);
        rvs.setTextViewText(R.id.txtNotMusicName, musicName);

        Intent playIntent = new Intent(context, PlaybackService.class);
        playIntent.putExtra("cmd", "pp");

        Intent nextIntent = new Intent(context, PlaybackService.class);
        nextIntent.putExtra("cmd", "next");

        Intent previousIntent = new Intent(context, PlaybackService.class);
        previousIntent.putExtra("cmd", "previous");

        PendingIntent playPendIntent = PendingIntent.getService(context, PLAY_REQUEST_CODE, playIntent,0);
        PendingIntent nextPendIntent = PendingIntent.getService(context, NEXT_REQUEST_CODE, nextIntent,0);
        PendingIntent previousPendIntent = PendingIntent.getService(context, PREVIOUS_REQUEST_CODE, previousIntent,0);


        rvs.setOnClickPendingIntent(R.id.btnNotPrevious, previousPendIntent);
        rvs.setOnClickPendingIntent(R.id.btnNotNext, nextPendIntent);
        rvs.setOnClickPendingIntent(R.id.txtNotMusicName, playPendIntent);
        rvs.setOnClickPendingIntent(R.id.imgNotPlay, playPendIntent);

        builder.setContent(rvs);
        builder.setSmallIcon(R.drawable.ic_action_play);
        // Ongoing keeps the user from swiping it away while the service runs.
        builder.setOngoing(true);
        mNotification = builder.build();

        notificationManager.notify(NOTIFICATION_REQUEST_CODE, mNotification);
    }

    /**
     * Pauses a playing track on any focus loss but never resumes on a gain. The track is marked
     * paused, so "pp" resumes it; a stopped player, which a device answers with an error and a
     * completion, is left alone.
     */
    public class MyAudioFocusListener implements AudioManager.OnAudioFocusChangeListener{

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (!PlaybackService.this.mMediaPlayer.isPlaying()) {
                return;
            }
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
                PlaybackService.this.mMediaPlayer.pause();
                paused = true;
            }else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
                PlaybackService.this.mMediaPlayer.pause();
                paused = true;
            }
        }
    }


    private class UnplugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Noisy output, such as headphones being unplugged, pauses a playing track and marks
            // it paused so "pp" resumes it.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (PlaybackService.this.mMediaPlayer.isPlaying()) {
                    PlaybackService.this.mMediaPlayer.pause();
                    paused = true;
                }
            }
        }
    }
}
