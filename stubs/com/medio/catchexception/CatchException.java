// Stand-in for the publisher's shared error-reporting library, which no registry serves:
// it writes what the app reports to the Android log.
package com.medio.catchexception;

import android.util.Log;

public class CatchException {

    private static final String TAG = "CatchException";

    public static void logException(Exception e) {
        Log.e(TAG, "Caught exception", e);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
