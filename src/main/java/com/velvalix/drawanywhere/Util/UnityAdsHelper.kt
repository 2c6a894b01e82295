/*
 * Copies the consent state from Google's User Messaging Platform into the Unity Ads privacy
 * metadata under the gdpr.consent key. Any exception is logged instead of thrown.
 */
package com.velvalix.drawanywhere.Util

import android.content.Context
import android.util.Log
import com.unity3d.ads.metadata.MetaData
import com.google.android.ump.UserMessagingPlatform

object UnityAdsHelper {

    /**
     * Forwards the current ad consent state to Unity Ads.
     */
    fun forwardConsent(context: Context) {
        try {
            // canRequestAds is also true when consent is not required, so that case is forwarded
            // as consent true.
            val canRequestAds = UserMessagingPlatform.getConsentInformation(context).canRequestAds()
            
            Log.d("UnityAdsHelper", "Forwarding consent to Unity Ads. Can request ads (Personalized): $canRequestAds")

            val privacyMetaData = MetaData(context)
            
            if (canRequestAds) {
                // Personalized ads are allowed
                privacyMetaData.set("gdpr.consent", true)
            } else {
                // Non-personalized ads only / Consent denied
                privacyMetaData.set("gdpr.consent", false)
            }

            // Values set on the MetaData take effect only once they are committed.
            privacyMetaData.commit()
            Log.d("UnityAdsHelper", "Unity Ads GDPR consent metadata committed.")

        } catch (e: Exception) {
            Log.e("UnityAdsHelper", "Error forwarding consent to Unity Ads", e)
        }
    }
}
