// Stand-in for the Google Mobile Ads SDK (no ad server exists here):
// keeps the request configuration and counts initializations.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static int initializeCount = 0;

    public static void initialize(Context context) {
        initializeCount++;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Test hook: how many times initialize ran in this process. */
    public static int getInitializeCountForTest() {
        return initializeCount;
    }

    /** Test hook: Robolectric runs all tests in one process, so static state is cleared here. */
    public static void resetForTest() {
        requestConfiguration = new RequestConfiguration.Builder().build();
        initializeCount = 0;
    }
}
