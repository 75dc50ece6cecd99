// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// the answer to an interstitial load. The app overrides those it needs; the rest do nothing.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
