// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// a request; there is nothing for it to carry.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
