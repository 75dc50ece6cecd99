// Stand-in for Google's User Messaging Platform (consent) SDK, as no consent server exists here:
// no consent form is ever required, so a form closes at once without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation.postToMainThread(() -> listener.onConsentFormDismissed(null));
    }

    /** The form is recorded for tests; the user closes it at once. */
    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation.privacyOptionsFormShown = true;
        ConsentInformation.postToMainThread(() -> listener.onConsentFormDismissed(null));
    }
}
