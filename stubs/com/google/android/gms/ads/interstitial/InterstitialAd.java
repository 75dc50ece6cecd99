// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// every load ends in "no fill" unless a test said an ad is available. Showing only records
// the ad; a test ends it through its FullScreenContentCallback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private static boolean testFill = false;
    private static InterstitialAd lastShown = null;

    private FullScreenContentCallback fullScreenContentCallback = null;

    private InterstitialAd() {
    }

    /** Like the real SDK, the answer comes later on the main thread, never inside load(). */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback callback) {
        boolean fill = testFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void show(Activity activity) {
        lastShown = this;
    }

    /** Test hook: whether later loads find an ad. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Test hook: the ad show() was last called on, or null. */
    public static InterstitialAd getLastShownForTest() {
        return lastShown;
    }

    /** Test hook: Robolectric runs all tests in one process, so static state is cleared here. */
    public static void resetForTest() {
        testFill = false;
        lastShown = null;
    }
}
