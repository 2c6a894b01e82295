// Stand-in for Google UMP (com.google.android.ump.UserMessagingPlatform). There is no consent server here: an update
// finds no regulation that applies to this device, so consent is NOT_REQUIRED and no form is shown. The status is kept
// in the app's SharedPreferences ("ump_consent"), so before the first update ads may not be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new Info(context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE));
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        FormError error = info.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN
                ? new FormError(1, "Consent information has not been updated.") : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        FormError error = info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                ? new FormError(3, "Privacy options form is not required.") : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }

    private static final class Info implements ConsentInformation {
        private final SharedPreferences prefs;

        Info(SharedPreferences prefs) { this.prefs = prefs; }

        @Override public int getConsentStatus() { return prefs.getInt("consent_status", ConsentStatus.UNKNOWN); }

        @Override public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return getConsentStatus() == ConsentStatus.UNKNOWN
                    ? PrivacyOptionsRequirementStatus.UNKNOWN : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        /**
         * The activity and the parameters, including the under-age tag, are ignored here, and
         * onFailure is never called. The SDK's update asks a server and can report failure through
         * onFailure.
         */
        @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                       OnConsentInfoUpdateSuccessListener onSuccess,
                                                       OnConsentInfoUpdateFailureListener onFailure) {
            prefs.edit().putInt("consent_status", ConsentStatus.NOT_REQUIRED).apply();
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override public void reset() { prefs.edit().clear().apply(); }
    }
}
