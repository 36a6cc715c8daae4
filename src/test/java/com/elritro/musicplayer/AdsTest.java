/*
 * Checks when the main activity asks for an interstitial ad: at first start, on resume once the
 * stored due time has passed, and when an ad is closed. Due times are read back from shared
 * preferences. idleAd swaps in a fresh ad object, so isLoading shows whether the activity asked
 * for a new ad afterwards.
 */
package com.elritro.musicplayer;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

/** Job 13: the interstitial's timing. */
public class AdsTest extends AppHost {

    private long dueTime() {
        // Reads the due time from the preferences file and key that are both named AD_TIME, or 0
        // when nothing is stored.
        return app.getSharedPreferences(MainActivity.AD_TIME, 0).getLong(MainActivity.AD_TIME, 0);
    }

    /**
     * No ad server answers here, so a request never ends: a new InterstitialAd stands for one whose
     * last request ended without an ad.
     */
    private InterstitialAd idleAd() {
        InterstitialAd old = ReflectionHelpers.getField(activity, "mInterstitialAd");
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(old.getAdUnitId());
        ad.setAdListener(old.getAdListener());
        ReflectionHelpers.setField(activity, "mInterstitialAd", ad);
        return ad;
    }

    @Test
    public void firstStartSetsTheDueTimeAndRequestsAnAd() {
        long before = System.currentTimeMillis();
        launch();
        long due = dueTime();
        // The stored time must fall between launch start plus the period and now plus the period,
        // so launch stores its current time plus AD_PERIOD_TIME.
        assertTrue(due >= before + MainActivity.AD_PERIOD_TIME);
        assertTrue(due <= System.currentTimeMillis() + MainActivity.AD_PERIOD_TIME);
        assertTrue(((InterstitialAd) ReflectionHelpers.getField(activity, "mInterstitialAd")).isLoading());
    }

    @Test
    public void resumeRequestsAnAdOnlyOnceItIsDue() {
        launch();
        InterstitialAd ad = idleAd();
        controller.pause().resume();
        pump();
        assertFalse(ad.isLoading());
        // A due time of 1 lies long in the past, so the next resume finds the ad due.
        app.getSharedPreferences(MainActivity.AD_TIME, 0).edit().putLong(MainActivity.AD_TIME, 1).commit();
        controller.pause().resume();
        pump();
        assertTrue(ad.isLoading());
    }

    @Test
    public void closingTheAdRequestsTheNextAndMovesTheDueTime() {
        launch();
        InterstitialAd ad = idleAd();
        app.getSharedPreferences(MainActivity.AD_TIME, 0).edit().putLong(MainActivity.AD_TIME, 1).commit();
        long before = System.currentTimeMillis();
        ad.getAdListener().onAdClosed();
        assertTrue(ad.isLoading());
        assertTrue(dueTime() >= before + MainActivity.AD_PERIOD_TIME);
    }
}
