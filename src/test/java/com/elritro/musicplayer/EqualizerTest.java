/*
 * Opens the equalizer screen from the drawer and checks three things: it works on the playback
 * service's audio session, the rock preset sets five band levels and the bass bar drives the bass
 * boost, and reopening the screen releases the effects it made before. Two shadows answer as a
 * five-band device would. One maps frequencies to five bands, and the other answers the bass
 * strength with 0.
 */
package com.elritro.musicplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the equalizer screen. */
@Config(shadows = {EqualizerTest.ShadowFiveBandEqualizer.class, EqualizerTest.ShadowBassBoost.class})
public class EqualizerTest extends AppHost {

    /**
     * Host part: Robolectric's audio-effect shadow answers a parameter never set with 4 bytes, and
     * has no BassBoost shadow; the band of a frequency and the bass strength are 2-byte values,
     * given here as a five-band device gives them. What was set is kept by the base shadow.
     */
    private static Optional<ByteBuffer> shortParameter(int value) {
        // Wraps the value as the two bytes AudioEffect.shortToByteArray gives, which is the form a
        // short parameter takes in a reply.
        return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) value)));
    }

    @Implements(Equalizer.class)
    public static class ShadowFiveBandEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The first int of the parameter is its id, read in native order; anything but a band
            // lookup goes to the base shadow.
            if (param.order(ByteOrder.nativeOrder()).getInt(0) != Equalizer.PARAM_GET_BAND) {
                return super.getDefaultParameter(param);
            }
            // The frequency after the id is in milliHertz, so 1 kHz arrives as 1000000 and becomes
            // 1000 Hz, which the chain below puts in band 2.
            int hz = param.getInt(4) / 1000;
            return shortParameter(hz < 120 ? 0 : hz < 460 ? 1 : hz < 1800 ? 2 : hz < 7000 ? 3 : 4);
        }
    }

    @Implements(BassBoost.class)
    public static class ShadowBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Only the strength is answered, with 0; no other parameter has a default.
            return param.order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH
                    ? shortParameter(0) : Optional.empty();
        }
    }

    @Test
    public void presetsSetTheBandsOfTheServiceSessionAndTheBarSetsTheBass() throws Exception {
        launch();
        clickRow(R.id.drawer_list, 1);
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_rl);
        assertEquals(SESSION_ID, (int) ReflectionHelpers.getField(screen, "audioSessionId"));
        Equalizer equalizer = ReflectionHelpers.getField(screen, "equalizer");
        BassBoost bass = ReflectionHelpers.getField(screen, "bassBoost");

        click(R.id.rb_rock);
        short[] levels = new short[5];
        for (short band = 0; band < 5; band++) levels[band] = equalizer.getBandLevel(band);
        // Rock's levels for bands 0 to 4, in millibels, the unit Equalizer reports them in.
        assertArrayEquals(new short[]{400, 100, -200, 200, 400}, levels);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.bar6);
        assertEquals(bass.getRoundedStrength(), bar.getProgress());
        // A user drag to 700 must set the bass strength to 700, so bar progress and strength share
        // one scale.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 700, true);
        assertEquals(700, bass.getRoundedStrength());

        // Opened again, the screen's new effects take over and the earlier ones are released.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        pump();
        clickRow(R.id.drawer_list, 1);
        assertTrue(((Equalizer) ReflectionHelpers.getField(screen, "equalizer")).getEnabled());
        assertThrows(IllegalStateException.class, equalizer::getEnabled);
        assertThrows(IllegalStateException.class, bass::getEnabled);
    }
}
