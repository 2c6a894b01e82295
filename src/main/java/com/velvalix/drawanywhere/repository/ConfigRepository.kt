/*
 * Builds the app's ad, force-update, landing-page, feature and what's-new settings from Firebase
 * Remote Config, falling back to ConfigLoader's local copies. Each getter first calls fetchRemote,
 * then reads one JSON string parameter, parses it with Gson, and uses the local loader when the
 * string is empty or fails to parse. Each getter also records a Crashlytics key naming its source.
 * Before its parse, getAdConfig pushes single-value overrides into AdConfigManager.
 */
package com.velvalix.drawanywhere.repository

import android.content.Context
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.gson.Gson
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.ConfigLoader
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.model.AdConfig
import com.velvalix.drawanywhere.model.ForceUpdate
import com.velvalix.drawanywhere.model.LandingPageConfig
import com.velvalix.drawanywhere.model.RemoteFeatureConfig
import com.velvalix.drawanywhere.model.WhatsNewConfig
import kotlinx.coroutines.tasks.await

class ConfigRepository(private val context: Context) {
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    private val gson: Gson = Gson()

    init {
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // Fetches within an hour of the last successful one are served from Remote Config's
            // cache, so every getter can call fetchRemote without a network request each time.
            this.setMinimumFetchIntervalInSeconds(3600)
        })
    }

    /**
     * Returns true only when newly fetched values were activated, and false when nothing new
     * arrived or when any exception was logged and swallowed. Callers ignore the result and read
     * whatever values are active.
     */
    suspend fun fetchRemote(): Boolean {
        return try {
            remoteConfig.fetchAndActivate().await()
        } catch (e: Exception) {
            Log.e("ConfigRepository", "Fetch failed", e)
            false
        }
    }

    suspend fun getAdConfig(): AdConfig {
        fetchRemote()
        
        // Apply overrides from Firebase
        val trialLimitAll = remoteConfig.getLong("p_trial_limit_all")
        // A missing or non-numeric parameter reads as 0, so only positive values override. Zero or
        // negative leaves AdConfigManager unchanged, and toInt truncates values beyond Int range.
        if (trialLimitAll > 0) {
            AdConfigManager.setTrialLimitOverride(trialLimitAll.toInt())
        }

        val adsEnabled = remoteConfig.getString("p_ads_enabled")
        // An empty string means the parameter is unset. toBoolean yields true only for "true" in
        // any case, so "yes" or "1" set the override to false.
        if (adsEnabled.isNotEmpty()) {
            AdConfigManager.setAdsEnabledOverride(adsEnabled.toBoolean())
        }

        val interstitialCooldown = remoteConfig.getLong("p_interstitial_cooldown")
        if (interstitialCooldown > 0) {
            AdConfigManager.setInterstitialCooldownOverride(interstitialCooldown.toInt())
        }

        val showAppOpenAds = remoteConfig.getString("p_show_app_open_ads")
        if (showAppOpenAds.isNotEmpty()) {
            AdConfigManager.setShowAppOpenAdsOverride(showAppOpenAds.toBoolean())
        }

        val appOpenFreq = remoteConfig.getLong("p_app_open_frequency")
        if (appOpenFreq > 0) {
            // Unlike the other numeric overrides, the frequency is passed on as a Long without
            // conversion.
            AdConfigManager.setAppOpenFrequencyOverride(appOpenFreq)
        }

        val jsonString = remoteConfig.getString("premium_config_v2")

        
        // The source key is set to FIREBASE as soon as the string is non-empty. It stays FIREBASE
        // even when parsing throws and the local loader supplies the result.
        return if (jsonString.isNotEmpty()) {
            crashlytics.setCustomKey("ad_config_source", "FIREBASE")
            try {
                gson.fromJson(jsonString, AdConfig::class.java)
            } catch (_: Exception) {
                ConfigLoader.loadAdConfig(context)
            }
        } else {
            crashlytics.setCustomKey("ad_config_source", "LOCAL_JSON_FALLBACK")
            ConfigLoader.loadAdConfig(context)
        }
    }

    suspend fun getForceUpdateConfig(): ForceUpdate {
        // 1. Read the local force flag (its value is not used further)
        val isForceLocal = PrefsStore.isForceUseRemoteConfig(context)

        // 2. Log Debug Status
        crashlytics.setCustomKey("debug_build", false)
        // Both keys are written as constant false on every call, whatever the local flag read
        // above holds.
        crashlytics.setCustomKey("use_local_config", false)

        // 3. Fetch Remote
        fetchRemote()
        val jsonString = remoteConfig.getString("force_update_config_v2")
        // Same order as getAdConfig without overrides: fetch, read, parse, else fall back to the
        // local force-update file.
        return if (jsonString.isNotEmpty()) {
            crashlytics.setCustomKey("force_update_source", "FIREBASE")
            try {
                gson.fromJson(jsonString, ForceUpdate::class.java)
            } catch (_: Exception) {
                ConfigLoader.loadForceUpdate(context)
            }
        } else {
            crashlytics.setCustomKey("force_update_source", "LOCAL_JSON_FALLBACK")
            ConfigLoader.loadForceUpdate(context)
        }
    }

    /**
     * Follows the same fetch, parse and fallback order. A malformed string leaves
     * landing_page_source at FIREBASE.
     */
    suspend fun getLandingPageConfig(): LandingPageConfig {
        fetchRemote()
        val jsonString = remoteConfig.getString("landing_page_config")
        return if (jsonString.isNotEmpty()) {
            crashlytics.setCustomKey("landing_page_source", "FIREBASE")
            try {
                gson.fromJson(jsonString, LandingPageConfig::class.java)
            } catch (_: Exception) {
                ConfigLoader.loadLandingPageConfig(context)
            }
        } else {
            crashlytics.setCustomKey("landing_page_source", "LOCAL_JSON_FALLBACK")
            ConfigLoader.loadLandingPageConfig(context)
        }
    }

    /**
     * Same pattern, keyed on remote_feature_config. An empty or unparseable string yields the
     * local feature file.
     */
    suspend fun getRemoteFeatureConfig(): RemoteFeatureConfig {
        fetchRemote()
        val jsonString = remoteConfig.getString("remote_feature_config")
        return if (jsonString.isNotEmpty()) {
            crashlytics.setCustomKey("remote_feature_source", "FIREBASE")
            try {
                gson.fromJson(jsonString, RemoteFeatureConfig::class.java)
            } catch (_: Exception) {
                ConfigLoader.loadRemoteFeatureConfig(context)
            }
        } else {
            crashlytics.setCustomKey("remote_feature_source", "LOCAL_JSON_FALLBACK")
            ConfigLoader.loadRemoteFeatureConfig(context)
        }
    }

    /**
     * Same pattern, keyed on whats_new_config. Like the others, it performs its own fetchRemote,
     * which the hourly interval keeps cheap when called in sequence.
     */
    suspend fun getWhatsNewConfig(): WhatsNewConfig {
        fetchRemote()
        val jsonString = remoteConfig.getString("whats_new_config")
        return if (jsonString.isNotEmpty()) {
            crashlytics.setCustomKey("whats_new_source", "FIREBASE")
            try {
                gson.fromJson(jsonString, WhatsNewConfig::class.java)
            } catch (_: Exception) {
                ConfigLoader.loadWhatsNewConfig(context)
            }
        } else {
            crashlytics.setCustomKey("whats_new_source", "LOCAL_JSON_FALLBACK")
            ConfigLoader.loadWhatsNewConfig(context)
        }
    }
}
