/*
 * Attaches an Equalizer and a BassBoost to the audio session whose id arrives in the fragment
 * arguments under "id", and lets the user drive them from the equalizer layout. onCreateView
 * creates both effects before any view exists. onActivityCreated then finds the radio group and
 * the seek bar through the activity, wires their listeners and syncs the bar to the engine's
 * current strength. A checked radio button applies one fixed preset of ten band levels, and
 * dragging the bar sets the bass boost strength. Both listeners read the equalizer and bassBoost
 * fields, which are filled before the listeners are attached.
 */
package com.elritro.musicplayer;

import android.app.Activity;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private final String MODE = "mode";
    private final int NORMAL = 1;
    private final int ACOUSTIC = 2;
    private final int CLASSIC = 3;
    private final int ELETRONIC = 4;
    private final int POP = 5;
    private final int RNB = 6;
    private final int ROCK = 7;
    private final int SPECIAL = 8;
    /**
     * Upper end of the bass boost bar. BassBoost strength runs from 0 to 1000 in the Android API,
     * so bar progress maps one to one onto strength, and the short cast in onProgressChanged loses
     * nothing.
     */
    private final short BAR_RANGE = 1000;
    /**
     * Frequencies are in milliHertz, the unit Equalizer.getBand takes, so 32000 is 32 Hz and
     * 16000000 is 16 kHz.
     */
    private final int _32HZ_IN_MILI = 32000;
    private final int _64HZ_IN_MILI = 64000;
    private final int _125HZ_IN_MILI = 125000;
    private final int _250HZ_IN_MILI = 250000;
    private final int _500HZ_IN_MILI = 500000;
    private final int _1kHZ_IN_MILI = 1000000;
    private final int _2kHZ_IN_MILI = 2000000;
    private final int _4kHZ_IN_MILI = 4000000;
    private final int _8kHZ_IN_MILI = 8000000;
    private final int _16kHZ_IN_MILI = 16000000;
    /**
     * Session the effects attach to, read from the arguments in onCreateView.
     */
    private int audioSessionId = 0;
    private Activity activity;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private RadioGroup mRadioGroup;
    private SeekBar barBassBoost;

    public EqualizerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onActivityCreated, which looks up the views through the host activity rather
        // than through the fragment's own view.
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By now the view from onCreateView is attached to the activity, so findViewById on the
        // activity reaches bar6 and radio_group_eq.
        barBassBoost = (SeekBar) activity.findViewById(R.id.bar6);
        mRadioGroup = (RadioGroup) activity.findViewById(R.id.radio_group_eq);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) { equalizationMode(id); }
        });
        barBassBoost.setOnSeekBarChangeListener(this);
        // This must come before loadEqualizer. A SeekBar's max starts at 100, so a strength such
        // as 600 set first would be clamped to 100.
        barBassBoost.setMax(BAR_RANGE);
        loadEqualizer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment must be created with arguments, and a missing "id" key gives session 0.
        audioSessionId = args.getInt("id", 0);

        // Priority 0 is used for both effects, and both are enabled as soon as they are created.
        // The effects of an earlier view are released once the new ones hold the session, so the
        // engines, with the levels set, stay on.
        Equalizer oldEqualizer = equalizer;
        BassBoost oldBassBoost = bassBoost;
        equalizer = new Equalizer(0, audioSessionId);
        equalizer.setEnabled(true);

        bassBoost = new BassBoost(0, audioSessionId);
        bassBoost.setEnabled(true);
        if (oldEqualizer != null) {
            oldEqualizer.release();
            oldBassBoost.release();
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.equalizer_layout, container, false);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Reads the strength from the engine rather than from saved state. getRoundedStrength rounds
     * to a step the device supports, so the bar can land slightly off the last value that was set.
     */
    public void loadEqualizer() {
        barBassBoost.setProgress(bassBoost.getRoundedStrength());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        log(Integer.toString(progress));
        if (fromUser) {
            bassBoost.setStrength((short)progress);
            log("changed BassBooster");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Metodo sem funcionalidade, se mantem para implementar a interface
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Metodo sem funcionalidade, se mantem para implementar a interface
    }

    /**
     * Maps the checked radio button id to a preset. Each case writes all ten frequencies, so
     * switching presets replaces the whole previous curve, and an id matching no case changes
     * nothing. Levels are in millibels (hundredths of a decibel), so 500 means +5 dB and -200
     * means -2 dB. getBand returns the band whose range holds the given frequency, and when two of
     * these frequencies fall in one band, the later call sets that band's level.
     */
    private void equalizationMode(int id) {
        switch (id) {
            // Normal sets every band to 0 mB, giving neither boost nor cut.
            case R.id.rb_normal:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)0);
                break;
            // Acoustic lifts the lows most: +5 dB at 32 and 64 Hz, easing to +2 dB at 250 Hz, with
            // moderate lifts higher up.
            case R.id.rb_acoustic:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)500);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)500);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)200);
                break;
            // Classic is a dip curve, with +5 dB at 32 Hz, -2 dB at 500 Hz and 1 kHz, and +4 dB
            // again at 8 and 16 kHz.
            case R.id.rb_classic:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)500);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)-200);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)-200);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)400);
                break;
            case R.id.rb_eletronic:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)100);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)-300);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)100);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)500);
                break;
            // Pop is the only preset that cuts both ends, with -2 dB at 32 Hz and 16 kHz and a
            // peak of +4 dB at 500 Hz and 1 kHz.
            case R.id.rb_pop:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)-200);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)-100);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)-100);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)-200);
                break;
            // R&B holds the largest level in the table, 600 mB (+6 dB) at 64 Hz.
            case R.id.rb_rnb:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)600);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)500);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)100);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)-300);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)-200);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)300);
                break;
            case R.id.rb_rock:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)500);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)100);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)-100);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)-200);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)400);
                break;
            case R.id.rb_special:
                equalizer.setBandLevel(equalizer.getBand(_32HZ_IN_MILI), (short)400);
                equalizer.setBandLevel(equalizer.getBand(_64HZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_125HZ_IN_MILI), (short)100);
                equalizer.setBandLevel(equalizer.getBand(_250HZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_500HZ_IN_MILI), (short)-100);
                equalizer.setBandLevel(equalizer.getBand(_1kHZ_IN_MILI), (short)-200);
                equalizer.setBandLevel(equalizer.getBand(_2kHZ_IN_MILI), (short)0);
                equalizer.setBandLevel(equalizer.getBand(_4kHZ_IN_MILI), (short)200);
                equalizer.setBandLevel(equalizer.getBand(_8kHZ_IN_MILI), (short)300);
                equalizer.setBandLevel(equalizer.getBand(_16kHZ_IN_MILI), (short)300);
                break;
        }
    }

    /**
     * Logs at info level under the tag "mp", the same tag FolderSelectionFragment uses.
     */
    private void log(String msg) {
        Log.i("mp", msg);
    }
}
