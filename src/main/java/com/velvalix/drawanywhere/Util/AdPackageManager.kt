/*
 * Runs a rewarded-video ad package on behalf of a caller and reports the result through three
 * callbacks. Package listing and the enabled flag are passed straight through from
 * AdConfigManager. Watching first waits for an ad to load, retrying loads. If none ever loads, it
 * grants the package hours directly in shared preferences and reports completion. Otherwise it
 * shows the package's videos one by one, stopping at the first failure.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.util.Log
import com.velvalix.drawanywhere.model.AdPackage
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Manager for ad packages
 */
object AdPackageManager {

    /**
     * Get all available ad packages
     */
    fun getAdPackages(): List<AdPackage> {
        return AdConfigManager.getAdPackages()
    }

    /**
     * Check if ad packages are enabled
     */
    fun isPackagesEnabled(): Boolean {
        return AdConfigManager.isPackagesEnabled()
    }

    /**
     * Watch an ad package (with retry wait logic)
     */
    suspend fun watchPackageVideos(
        adPackage: AdPackage,
        activity: Activity,
        rewardedAdManager: RewardedAdManager,
        onProgress: (completed: Int, total: Int) -> Unit,
        onComplete: (totalHours: Int) -> Unit,
        onFinished: () -> Unit
    ) {
        Log.d("AdPackageManager", "Starting package: ${adPackage.label} (${adPackage.videos} videos)")

        // Wait for ad to be ready
        var attempts = 0
        // Gives up to 3 load attempts, each polling every 500 ms for at most 20 s, with a 2 s
        // pause between attempts. The worst case is about 3 × 20 + 2 × 2 = 64 s before the
        // fallback.
        val maxAttempts = 3

        while (!rewardedAdManager.isAdLoaded() && attempts < maxAttempts) {
            Log.d("AdPackageManager", "Attempt ${attempts + 1}/$maxAttempts: Waiting for ad to load...")
            rewardedAdManager.loadRewardedAd()

            // Wait up to 20 seconds for load
            var waitedMs = 0
            while (!rewardedAdManager.isAdLoaded() && waitedMs < 20_000) {
                kotlinx.coroutines.delay(500)
                waitedMs += 500

                // This is true on every tenth poll, so it logs at 5000, 10000, 15000 and 20000 ms.
                if (waitedMs % 5000 == 0) {
                    Log.d("AdPackageManager", "Still waiting... ${waitedMs}ms")
                }
            }

            if (rewardedAdManager.isAdLoaded()) {
                Log.d("AdPackageManager", "✅ Ad loaded successfully on attempt ${attempts + 1}")
                break
            }

            attempts++
            if (attempts < maxAttempts) {
                Log.w("AdPackageManager", "⚠️ Attempt $attempts failed, retrying...")
                kotlinx.coroutines.delay(2000)
            }
        }

        // If we never managed to get an ad, grant the reward automatically.
        if (!rewardedAdManager.isAdLoaded()) {
            Log.e("AdPackageManager", "❌ Ad not ready after ${maxAttempts} attempts - granting reward for FREE (not user's fault)")

            val app = activity.baseContext ?: activity
            // Writes the same preference key that rewardedAdManager is then asked to re-read
            // through updateAdFreeState.
            val prefs = app.getSharedPreferences("rewarded_ad_prefs", android.content.Context.MODE_PRIVATE)

            val currentAdFree = prefs.getLong("ad_free_until_timestamp", 0L)
            // Starting from the later of now and the existing expiry makes the new hours stack on
            // any unexpired ad-free time instead of replacing it.
            val baseTime = maxOf(System.currentTimeMillis(), currentAdFree)
            // For example, 4 hours adds 14,400,000 ms. The total is capped at now plus the
            // configured maximum hours, so stacking never runs past that ceiling.
            val newAdFree = (baseTime + (adPackage.hours * 60 * 60 * 1000).toLong())
                .coerceAtMost(System.currentTimeMillis() + AdConfigManager.getMaxAdFreeHours() * 60 * 60 * 1000L)

            prefs.edit().putLong("ad_free_until_timestamp", newAdFree).apply()
            rewardedAdManager.updateAdFreeState()

            // Integer division truncates, so 5 h 59 min remaining reports 5.
            val totalHours = ((newAdFree - System.currentTimeMillis()) / (1000 * 60 * 60)).toInt()

            android.widget.Toast.makeText(
                activity,
                "🎁 Ads not available - ${adPackage.hours}h granted FREE!",
                android.widget.Toast.LENGTH_LONG
            ).show()

            // Treat this exactly like a successful completion
            onComplete(totalHours)
            return
        }

        var completedCount = 0

        for (i in 1..adPackage.videos) {
            Log.d("AdPackageManager", "Showing video $i of ${adPackage.videos}")

            // Suspends until showAd fires exactly one callback. Only onRewarded counts as success.
            // Each video asks for hours divided by videos, also truncated, so 5 hours over 2
            // videos asks for 2 per video.
            val success = suspendCancellableCoroutine<Boolean> { continuation ->
                rewardedAdManager.showAd(
                    activity = activity,
                    onRewarded = { totalHours ->
                        Log.d("AdPackageManager", "Video $i completed. Total hours: $totalHours")
                        completedCount++
                        onProgress(completedCount, adPackage.videos)
                        continuation.resume(true)
                    },
                    onFailed = {
                        Log.e("AdPackageManager", "Video $i failed to load")
                        continuation.resume(false)
                    },
                    onLimitReached = {
                        Log.d("AdPackageManager", "Max limit reached during package")
                        continuation.resume(false)
                    },
                    rewardHours = adPackage.hours / adPackage.videos
                )
            }

            // onFinished is called only here. The fallback and full-completion paths report
            // through onComplete instead.
            if (!success) {
                // Stop package if one fails
                onFinished()
                return
            }

            // Small delay between videos
            if (i < adPackage.videos) {
                kotlinx.coroutines.delay(1000)

                // Wait for next ad to load with timeout
                var loadWaitCount = 0
                // This second wait is capped at 5 s. If it runs out, the loop still goes on to
                // show the next video.
                while (!rewardedAdManager.isAdLoaded() && loadWaitCount < 5000) {
                    kotlinx.coroutines.delay(500)
                    loadWaitCount += 500
                }
            }
        }

        if (completedCount == adPackage.videos) {
            // This total reads the manager's remaining ad-free time rather than summing the
            // per-video hours, and minutes are truncated down to whole hours.
            val totalHours = (rewardedAdManager.getRemainingAdFreeMinutes() / 60).toInt()
            Log.d("AdPackageManager", "Package complete! Total hours: $totalHours")
            onComplete(totalHours)
        }
    }
}
