// Stand-in for Google's User Messaging Platform (consent) SDK, as no consent server exists here:
// the listener told when a consent form closes.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed normally or was not needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
