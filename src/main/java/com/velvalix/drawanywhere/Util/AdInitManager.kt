/*
 * Starts the Mobile Ads SDK and, once it reports ready, begins loading the shared rewarded ad and
 * calls UnityAdsHelper.forwardConsent before running the caller's callback.
 */
package com.velvalix.drawanywhere.Util

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.velvalix.drawanywhere.R

object AdInitManager {

    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        MobileAds.initialize(context) { initializationStatus ->
            Log.d("AdInitManager", "MobileAds Initialized: $initializationStatus")
            
            // Pre-load rewarded ad as soon as SDK is ready
            val rewardedAdUnitId = context.getString(R.string.rewarded_ad_id)
            RewardedAdManager.getInstance(context, rewardedAdUnitId).loadAdIfNeeded()
            Log.d("AdInitManager", "Pre-loading rewarded ad...")

            UnityAdsHelper.forwardConsent(context)
            // Runs last, so the caller continues only after the preload request and consent
            // forwarding.
            onInitializationComplete()
        }
    }
}
