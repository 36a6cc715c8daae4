/*
 * Reads one audio file's tags with MediaMetadataRetriever when constructed and keeps what the
 * player shows: path, title, artist, a file-name fallback title and a formatted length. Every
 * field is filled once in the constructor and only read afterwards through getters. Instances are
 * Serializable so a list of them can cross intents, and Comparable by display name, ignoring case.
 */
package com.elritro.musicplayer;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

public class Music implements Comparable, Serializable {
    /**
     * duration first holds the tag's millisecond string, then is overwritten with the formatted
     * text; it stays null when extraction fails.
     */
    private String duration, path, fileTitle;
    private String musicName,  artistName;
    private int durationSeg;

    public Music(String path){
        MediaMetadataRetriever dataExtrator;
        dataExtrator = new MediaMetadataRetriever();
        try{
            this.path = path;
            log(path);
            // A path the retriever cannot open throws a RuntimeException, caught below, leaving
            // every later field null or zero.
            dataExtrator.setDataSource(path);

            // The last path segment containing a known extension gives fileTitle, with every
            // occurrence of that extension removed, e.g. "/sdcard/Music/song.mp3" gives "song"; a
            // path with none leaves it null.
            String[] pathSplit = path.split("/");
            for (String s : pathSplit) {
                if(s.contains(".mp3")){
                    fileTitle = s.replace(".mp3", "");
                }else if(s.contains(".aac")){
                    fileTitle = s.replace(".aac", "");
                }else if(s.contains(".flac")){
                    fileTitle = s.replace(".flac", "");
                }else if (s.contains(".wav")){
                    fileTitle = s.replace(".wav", "");
                }else if (s.contains(".mid")){
                    fileTitle = s.replace(".mid", "");
                }else if (s.contains(".ogg")){
                    fileTitle = s.replace(".ogg", "");
                }else if (s.contains(".mkv")){
                    fileTitle = s.replace(".mkv", "");
                }else if (s.contains(".xmf")){
                    fileTitle = s.replace(".xmf", "");
                }else if (s.contains(".mxmf")){
                    fileTitle = s.replace(".mxmf", "");
                }else if (s.contains(".rtttl")){
                    fileTitle = s.replace(".rtttl", "");
                }else if (s.contains(".rtx")){
                    fileTitle = s.replace(".rtx", "");
                }else if (s.contains(".ota")){
                    fileTitle = s.replace(".ota", "");
                }else if (s.contains(".imy")){
                    fileTitle = s.replace(".imy", "");
                }else if (s.contains(".m4a")) {
                    fileTitle = s.replace(".m4a", "");
                }
            }
            // Each of these may return null when the tag is absent. getArtistName and getMusicName
            // cover that.
            artistName = dataExtrator.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            musicName = dataExtrator.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            duration = dataExtrator.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration tag makes parseInt throw, ending the constructor early with
            // duration still null and durationSeg 0; e.g. "245000" gives 245.
            durationSeg = Integer.parseInt(duration)/1000;

            // The local duration shadows the field, so the arithmetic below works on milliseconds;
            // e.g. 3725000 gives 1 hour, 2 minutes and 5 seconds, formatted "1:02:05", while
            // 245000 gives "4:05".
            long duration = Long.parseLong(getDuration());
            long minutes = 0, hours = 0, seconds = 0;

                    hours= duration/(60*60*1000);
                    duration -= 60*60*1000*hours;

                    minutes = duration/(1000*60);
                    duration -=  1000*60*minutes;

                    seconds = duration/1000;

                    if (hours >= 1) {
                        this.duration = String.format("%d:%02d:%02d", hours, minutes, seconds);
                    } else {
                        this.duration = String.format("%d:%02d", minutes, seconds);
                    }
        }catch (RuntimeException e){
        }finally {
            // The retriever is released whether or not extraction succeeded.
            try {
                dataExtrator.release();
            } catch (IOException e) {
            }
        }

    }

    public String getArtistName(){
        if(artistName == null){
            return "";
        }else {
            return artistName;
        }
    }

    public String getMusicName() {
        if(musicName == null) {
            return fileTitle;
        }else {
            return musicName;
        }
    }

    public String getDuration() {
        return duration;
    }

    public String getPath(){
        return path;
    }

    @Override
    public String toString(){
        return getMusicName();
    }

    @Override
    public int compareTo(Object o) {
        // Compares against the other object's toString, which for a Music is its display name, so
        // sorting orders songs by title regardless of case.
        return getMusicName().toLowerCase().compareTo((o.toString()).toLowerCase());
    }

    private void log(String msg) {
        Log.i("mp", msg);
    }

    public int getDurationSeg() {
        return durationSeg;
    }

    /**
     * With an artist, the music name (the file name when there is no title tag) and the artist.
     */
    public String getFullname() {
        if(artistName == null){
            return fileTitle;
        }else{
            return getMusicName() + " - " + artistName;
        }
    }
}
