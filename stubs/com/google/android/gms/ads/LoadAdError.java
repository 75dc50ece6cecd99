// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// the error an ad load ends with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
