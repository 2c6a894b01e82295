/*
 * Keeps one process-wide rewarded ad cached and turns a watched ad into ad-free time, which is
 * stored as an end timestamp in shared preferences. Construction starts the first load, and
 * showing, failing or dismissing an ad clears the used ad and requests the next one. A reward
 * moves the timestamp forward up to the configured cap, and adFreeFlow then republishes the
 * ad-free state, which a premium flag from AdFreeManager also makes true.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.velvalix.drawanywhere.Services.DrawLauncher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RewardedAdManager private constructor(private val context: Context, private val adUnitId: String) {
    /**
     * Holds at most one loaded ad; together with isLoading it keeps a second load request from
     * starting.
     */
    private var rewardedAd: RewardedAd? = null
    private var isLoading = false
    /**
     * Changes only through updateAdFreeState, so it does not drop to false by itself when the
     * timestamp passes.
     */
    private val adFreeState = MutableStateFlow(false)
    val adFreeFlow: StateFlow<Boolean> = adFreeState.asStateFlow()

    /**
     * Starts loading at once and seeds the flow with the stored state instead of the default
     * false.
     */
    init {
        loadRewardedAd()
        updateAdFreeState()
    }

    companion object {
        @Volatile
        private var instance: RewardedAdManager? = null

        /**
         * Double-checked locking builds the instance once, and the application context avoids
         * holding an Activity; the ad unit id passed on any later call is ignored.
         */
        fun getInstance(context: Context, adUnitId: String): RewardedAdManager {
            return instance ?: synchronized(this) {
                instance ?: RewardedAdManager(context.applicationContext, adUnitId).also { instance = it }
            }
        }
    }

    /**
     * Returns 0 when ad-free time is not active; otherwise the division truncates, so 90.5 minutes
     * left gives 90.
     */
    fun getRemainingAdFreeMinutes(): Long {
        if (!isAdFreeActive()) return 0
        val prefs = context.getSharedPreferences("rewarded_ad_prefs", Context.MODE_PRIVATE)
        val until = prefs.getLong("ad_free_until_timestamp", 0L)
        return (until - System.currentTimeMillis()) / (60 * 1000)
    }

    fun getMaxAdFreeHours(): Int = AdConfigManager.getMaxAdFreeHours()

    private fun grantReward(packageHours: Double) {
        val prefs = context.getSharedPreferences("rewarded_ad_prefs", Context.MODE_PRIVATE)

        // Get existing timestamp or current time if not set
        val currentUntil = prefs.getLong("ad_free_until_timestamp", 0L)
        // Stacks on remaining time, while an expired or unset timestamp (0) starts from now.
        val startTime = maxOf(System.currentTimeMillis(), currentUntil)

        // Add the chosen package hours to existing ad-free time
        val calculatedUntil = startTime + (packageHours * 60 * 60 * 1000).toLong()

        // Cap it at the configured maximum ad-free hours from now
        val maxMillis = AdConfigManager.getMaxAdFreeHours() * 60 * 60 * 1000L
        val maxUntil = System.currentTimeMillis() + maxMillis
        // With a 3-hour cap and 2 hours already left, a 2-hour package gives now+4h, which is cut
        // to now+3h.
        val newUntil = calculatedUntil.coerceAtMost(maxUntil)

        prefs.edit().putLong("ad_free_until_timestamp", newUntil).apply()
        val minutesGranted = (newUntil - System.currentTimeMillis()) / (60 * 1000)
        Log.d("RewardedAdManager", "Reward granted: Ad-free for $minutesGranted minutes total")
    }

    /**
     * With a 3-hour cap the limit is 180 minutes, so 179 remaining minutes still allows another
     * reward.
     */
    fun canEarnReward(): Boolean {
        return getRemainingAdFreeMinutes() < (AdConfigManager.getMaxAdFreeHours() * 60)
    }

    fun loadAdIfNeeded() {
        if (rewardedAd == null && !isLoading) {
            Log.d("RewardedAdManager", "Manual ad load triggered")
            loadRewardedAd()
        } else if (rewardedAd != null) {
            Log.d("RewardedAdManager", "Ad already loaded")
        } else {
            Log.d("RewardedAdManager", "Ad is currently loading...")
        }
    }

    /**
     * The result arrives asynchronously, and both callbacks clear isLoading so a later call can
     * retry after a failure.
     */
    fun loadRewardedAd() {
        if (isLoading || rewardedAd != null) return
        isLoading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(context, adUnitId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e("RewardedAdManager", "Failed to load: ${loadAdError.message}")
                rewardedAd = null
                isLoading = false
            }
            override fun onAdLoaded(ad: RewardedAd) {
                Log.d("RewardedAdManager", "Rewarded ad loaded")
                rewardedAd = ad
                isLoading = false
            }
        })
    }

    fun showAd(activity: Activity, onRewarded: (Int) -> Unit, onFailed: () -> Unit, onLimitReached: () -> Unit, rewardHours: Double = AdConfigManager.getPackageHours()) {
        // Checked before any ad state, so a user at the cap gets onLimitReached and no ad is shown
        // or loaded.
        if (!canEarnReward()) {
            Log.d("RewardedAdManager", "User has reached max ad-free time limit")
            onLimitReached()
            return
        }

        rewardedAd?.let { ad ->
            var rewarded = false
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    Log.d("RewardedAdManager", "Rewarded ad showing")
                    // An overlay error is logged and swallowed so the ad still shows.
                    try {
                        DrawLauncher.hideOverlay()
                    } catch (e: Exception) {
                        Log.e("RewardedAdManager", "Error hiding overlay for ad", e)
                    }
                }
                override fun onAdDismissedFullScreenContent() {
                    Log.d("RewardedAdManager", "Ad dismissed, reloading next ad")
                    // The shown ad is dropped and the next one requested before the caller is
                    // notified.
                    rewardedAd = null
                    loadRewardedAd()
                    if (rewarded) {
                        val mins = getRemainingAdFreeMinutes()
                        // Reports whole hours left, so 179 remaining minutes gives 2.
                        onRewarded((mins / 60).toInt())
                    } else {
                        // Closed before the reward: the caller still hears that the ad is over.
                        onFailed()
                    }
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.e("RewardedAdManager", "Ad failed to show: ${adError.message}")
                    rewardedAd = null
                    loadRewardedAd()
                    onFailed()
                }
            }
            // The reward callback writes the timestamp before setting the flag and refreshing the
            // flow, so both see the new end time, while onRewarded itself waits for dismissal.
            ad.show(activity) { rewardItem: RewardItem ->
                grantReward(rewardHours)
                rewarded = true
                updateAdFreeState()
            }
        } ?: run {
            // With no cached ad the caller fails at once, while a load is started for the next
            // attempt.
            Log.d("RewardedAdManager", "Ad not ready")
            loadRewardedAd() // Try to load if not ready
            onFailed()
        }
    }

    fun isAdFreeActive(): Boolean {
        // Premium skips the timestamp check, and a default timestamp of 0 is always in the past.
        val isPremium = com.velvalix.drawanywhere.Util.AdFreeManager.getInstance(context).isPremium()
        if (isPremium) return true

        val prefs = context.getSharedPreferences("rewarded_ad_prefs", Context.MODE_PRIVATE)
        val until = prefs.getLong("ad_free_until_timestamp", 0L)
        return System.currentTimeMillis() < until
    }

    fun updateAdFreeState() {
        adFreeState.value = isAdFreeActive()
    }

    fun isAdLoaded(): Boolean = rewardedAd != null
}
