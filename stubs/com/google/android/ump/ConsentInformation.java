// Stand-in for Google UMP (com.google.android.ump.ConsentInformation): the consent state of this device.
package com.google.android.ump;

import android.app.Activity;

/**
 * Lacks isConsentFormAvailable, which the SDK's ConsentInformation also declares.
 */
public interface ConsentInformation {
    int getConsentStatus();
    boolean canRequestAds();
    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);
    void reset();

    enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
        private ConsentStatus() {}
    }

    interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError formError); }
}
