/*
 * Holds the app's ad and in-app-purchase configuration in one process-wide object and answers
 * feature, trial and ad-timing questions from it. initialize first installs the bundled defaults
 * synchronously, then replaces them on an IO coroutine with the repository's result. Reads made
 * before that finishes see the local values, or the hard-coded fallbacks if both loads fail. Most
 * getters resolve a value in the order session override, then loaded config, then a fixed default.
 * The override setters accept null to fall back to the config again.
 */
package com.velvalix.drawanywhere.Util

import android.util.Log
import com.velvalix.drawanywhere.model.AdConfig
import com.velvalix.drawanywhere.model.AdPackage
import com.velvalix.drawanywhere.model.SubscriptionTier
import com.velvalix.drawanywhere.repository.ConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdConfigManager {
    
    /**
     * Null until a load succeeds; every getter copes with null through its fallback.
     */
    private var config: AdConfig? = null
    
    // Session overrides that take precedence over the loaded config
    private var trialLimitOverride: Int? = null
    private var adsEnabledOverride: Boolean? = null
    private var interstitialCooldownOverride: Int? = null
    private var showAppOpenAdsOverride: Boolean? = null
    private var appOpenFrequencyOverride: Long? = null
    
    fun setTrialLimitOverride(hours: Int?) {
        trialLimitOverride = hours
        android.util.Log.d("AdConfigManager", "Trial limit override set: $hours")
    }
    
    fun setAdsEnabledOverride(enabled: Boolean?) {
        adsEnabledOverride = enabled
        android.util.Log.d("AdConfigManager", "Ads enabled override set: $enabled")
    }
    
    fun setInterstitialCooldownOverride(seconds: Int?) {
        interstitialCooldownOverride = seconds
        android.util.Log.d("AdConfigManager", "Interstitial cooldown override set: $seconds")
    }
    
    fun setShowAppOpenAdsOverride(enabled: Boolean?) {
        showAppOpenAdsOverride = enabled
        android.util.Log.d("AdConfigManager", "Show App Open Ads override set: $enabled")
    }
    
    fun setAppOpenFrequencyOverride(seconds: Long?) {
        appOpenFrequencyOverride = seconds
        android.util.Log.d("AdConfigManager", "App Open Frequency override set: $seconds")
    }

    /**
     * Replaces the whole config, so later reads see only the new object, with no merging of fields
     * from the previous one.
     */
    fun setAdConfig(adConfig: AdConfig) {
        config = adConfig
        Log.d("AdConfigManager", "Ad config set: $adConfig")
    }
    
    fun initialize(context: android.content.Context) {
        // 1. Load local defaults immediately (fast fallback)
        try {
            setAdConfig(ConfigLoader.loadAdConfig(context))
        } catch (e: Exception) {
            android.util.Log.e("AdConfigManager", "Failed to load default config", e)
        }

        // 2. Fetch from remote in background and replace the config
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = ConfigRepository(context)
                setAdConfig(repo.getAdConfig())
                android.util.Log.d("AdConfigManager", "Remote Ad config loaded: $config")
            } catch (e: Exception) {
                android.util.Log.e("AdConfigManager", "Failed to load remote ad config", e)
            }
        }
    }
    
    // ===========================================
    // Ads enable/disable from config
    // ===========================================
    
    fun areAdsEnabled(): Boolean {
        // Example: an override of false with ads_enabled true in the config yields false; with no
        // override and no config, the result is false.
        return adsEnabledOverride ?: config?.ad_config?.ads_enabled ?: false
    }
    
    fun isIapEnabled(): Boolean = config?.iap?.enabled ?: false
    
    fun isPremiumFeaturesEnabled(): Boolean {
        // Premium features configuration decides when it exists
        config?.iap?.premium_features?.let { return it.enabled }
        
        // Fallback: IAP master switch
        return config?.iap?.enabled ?: false
    }
    
    fun hasFeature(featureId: String): Boolean {
        // 1. Check explicit premium feature configuration list (if available)
        val premiumFeatureList = config?.iap?.premium_features?.features
        // The explicit list grants the feature without checking premium_features.enabled.
        if (premiumFeatureList != null && premiumFeatureList.contains(featureId)) {
            return true
        }
        
        // 2. Check enabled subscriptions
        val subs = getEnabledSubscriptions()
        if (subs.isEmpty()) return false
        return subs.any { it.features.contains(featureId) }
    }
    
    fun getEnabledSubscriptions(): List<SubscriptionTier> {
        return config?.iap?.subscriptions?.filter { it.enabled } ?: emptyList()
    }
    
    fun isPackagesEnabled(): Boolean {
        return config?.ad_config?.packages?.enabled ?: false
    }
    
    fun getAdPackages(): List<AdPackage> {
        return config?.ad_config?.packages?.options ?: emptyList()
    }
    
    fun getPackageHours(): Double {
        // Only the first package counts. For example, hours 1.5 gives rewardMinutes 90, and no
        // packages gives 1.0 hours, so 60 minutes.
        return getAdPackages().firstOrNull()?.hours ?: 1.0
    }

    /** Ad-free minutes one rewarded video grants. */
    fun rewardMinutes(): Int = (getPackageHours() * 60).toInt()
    
    // ===========================================
    // Trial settings
    // ===========================================
    
    fun getTrialLimit(featureId: String): Int? {
        // The override ignores featureId and applies to every feature; the result is null when
        // neither the override nor a config entry for the feature exists.
        return trialLimitOverride ?: config?.iap?.premium_features?.trial_usage_limits?.get(featureId)
    }
    
    // ===========================================
    // Ad Cooling & Timing
    // ===========================================
    
    /**
     * Interstitial cooldown in seconds.
     */
    fun getInterstitialCooldownSeconds(): Int {
        // Falls back to 0 seconds when neither the override nor the config gives a value.
        return interstitialCooldownOverride ?: config?.ad_config?.interstitial_ad_cooldown_seconds ?: 0
    }

    /**
     * App Open Ad cool off hours.
     */
    fun getAppOpenCoolOffHours(): Int {
        // Unlike the neighbouring timing getters this one has no session override; the default is
        // 24 hours.
        return config?.ad_config?.app_open_ad_cool_off_hours ?: 24
    }

    /**
     * App Open Ad frequency in seconds.
     */
    fun getAppOpenFrequencySeconds(): Long {
        return appOpenFrequencyOverride ?: config?.ad_config?.app_open_ad_frequency_seconds ?: 300L
    }
    
    fun getMaxAdFreeHours(): Int {
        return config?.ad_config?.max_ad_free_hours ?: 0
    }

    fun getMinDrawingTimeMillis(): Long {
        // Example: 45 seconds becomes 45000 ms, and a missing value yields 0.
        val seconds = config?.ad_config?.min_drawing_time_seconds ?: 0L
        return seconds * 1000L
    }
    
    // ===========================================
    // Ad behavior flags
    // ===========================================
    
    fun shouldShowAdOnClose(): Boolean {
        // The master ads switch is checked first, so these flags can only suppress ads, never
        // enable them while ads are off.
        if (!areAdsEnabled()) return false
        return config?.ad_config?.show_ad_on_close ?: false
    }
    
    fun shouldShowAdOnDisconnect(): Boolean {
        if (!areAdsEnabled()) return false
        return config?.ad_config?.show_ad_on_disconnect ?: false
    }
    
    fun shouldShowAppOpenAds(): Boolean {
        if (!areAdsEnabled()) return false
        // The app-open override cannot turn ads on when areAdsEnabled is false, since that check
        // returns earlier.
        return showAppOpenAdsOverride ?: config?.ad_config?.show_app_open_ads ?: false
    }
    
    fun canShowAds(): Boolean = areAdsEnabled()
}
