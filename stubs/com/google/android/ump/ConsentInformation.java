// Stand-in for Google's User Messaging Platform (consent) SDK, as no consent server exists here:
// the update succeeds, ads may be requested and no privacy options are required, unless a
// test's own call set another answer. One instance per process, like the real one.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    static final ConsentInformation INSTANCE = new ConsentInformation();

    // The answers; only the test hooks below change them.
    private static FormError updateError = null;
    private static boolean canRequestAds = true;
    private static PrivacyOptionsRequirementStatus privacyOptionsStatus =
            PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    // What the app did, for tests to read.
    private static ConsentRequestParameters lastRequestParameters = null;
    static boolean privacyOptionsFormShown = false;

    private ConsentInformation() {
    }

    /** Like the real SDK, the answer comes later on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        lastRequestParameters = params;
        FormError error = updateError;
        postToMainThread(() -> {
            if (error == null) {
                successListener.onConsentInfoUpdateSuccess();
            } else {
                failureListener.onConsentInfoUpdateFailure(error);
            }
        });
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsStatus;
    }

    static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Test hook: later updates fail with this error (null: they succeed). */
    public static void setUpdateFailureForTest(FormError error) {
        updateError = error;
    }

    /** Test hook: the consent state refuses ads. */
    public static void setCanRequestAdsForTest(boolean canRequest) {
        canRequestAds = canRequest;
    }

    /** Test hook: the user must be offered the privacy options. */
    public static void setPrivacyOptionsRequiredForTest(boolean required) {
        privacyOptionsStatus = required ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /** Test hook: the parameters of the last requestConsentInfoUpdate, or null. */
    public static ConsentRequestParameters getLastRequestParametersForTest() {
        return lastRequestParameters;
    }

    /** Test hook: whether UserMessagingPlatform.showPrivacyOptionsForm was called. */
    public static boolean wasPrivacyOptionsFormShownForTest() {
        return privacyOptionsFormShown;
    }

    /** Test hook: Robolectric runs all tests in one process, so static state is cleared here. */
    public static void resetForTest() {
        updateError = null;
        canRequestAds = true;
        privacyOptionsStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        lastRequestParameters = null;
        privacyOptionsFormShown = false;
    }
}
