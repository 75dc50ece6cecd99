// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// events of a shown full-screen ad. The app overrides those it needs; the rest do nothing.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
