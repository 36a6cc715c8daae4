/*
 * Launches MainActivity from the package's own launch intent and checks the start. A splash view
 * covers the main screen until the looper is pumped. Then every control is shown, the search field
 * stays hidden and the service's session id has reached the activity.
 */
package com.elritro.musicplayer;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

/** Job 1: the start, as the launcher runs it. */
public class StartTest extends AppHost {
    @Test
    public void splashGivesWayToTheMainScreenAndTheServiceAnswersWithItsSession() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RelativeLayout main = (RelativeLayout) activity.findViewById(R.id.main_layout_rl);
        // The splash is the last child added to the main layout, so it draws over the list.
        View splash = main.getChildAt(main.getChildCount() - 1);
        assertFalse(shown(R.id.musicList));

        pump();
        // After the pump the splash is detached from the layout, not just hidden.
        assertNull(splash.getParent());
        for (int id : new int[]{R.id.musicList, R.id.btnPlay, R.id.btnNext, R.id.btnPrevious, R.id.btnShuffle,
                R.id.btnRepeat, R.id.btnFirstSearch, R.id.btnDrawerShow, R.id.seekBar, R.id.txtCurrentTime,
                R.id.txtMaxTime, R.id.txtMusicInfo}) {
            assertTrue(shown(id));
        }
        assertFalse(shown(R.id.searchText));
        // The info text starts selected.
        assertTrue(activity.findViewById(R.id.txtMusicInfo).isSelected());
        // The first command the activity sends is RESULT_RECEIVER.
        assertEquals(MainActivity.RESULT_RECEIVER, commands().get(0));
        // The private audioSessionId field is read by reflection to show that the reply arrived.
        assertEquals(SESSION_ID, (int) ReflectionHelpers.getField(activity, "audioSessionId"));
    }
}
