/*
 * Checks how Music names an untagged file and formats durations, with and without hours.
 */
package com.elritro.musicplayer;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.*;

/** The rules Music gives the list rows: the file name without a title tag, and the duration. */
public class MusicTest extends AppHost {
    @Test
    public void untaggedSongIsNamedAfterItsFileAndAnHourLongDurationShowsTheHours() throws Exception {
        File f = song("m", "long.m4a", null, null);
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, hence 1:02:05 and a seconds count of 3725.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        Music m = new Music(f.getPath());
        assertEquals("long", m.getMusicName());
        assertEquals("long", m.getFullname());
        assertEquals("1:02:05", m.getDuration());
        assertEquals(3725, m.getDurationSeg());
        // The host's 200000 ms, under an hour, shows no hour field: 3:20.
        assertEquals("3:20", new Music(song("m", "short.wav", null, null).getPath()).getDuration());
    }
}
