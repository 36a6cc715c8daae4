/*
 * Wraps a playlist so it travels as one Serializable intent extra; the list reference is kept as
 * given.
 */
package com.elritro.musicplayer;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicListPacket implements Serializable
{
    private ArrayList<Music> musics;

    public MusicListPacket(ArrayList<Music> musics){

        this.musics = musics;
    }

    public ArrayList<Music> getMusicList(){
        return this.musics;
    }

}
