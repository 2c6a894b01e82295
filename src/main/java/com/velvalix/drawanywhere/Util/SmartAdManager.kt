/*
 * Decides whether to show a preloaded interstitial after a drawing session. showAdIfEligible first
 * persists session totals, then applies a first-launch skip, the cap, the cooldown and power-user
 * rules before showing loadedAd. forceShowAd skips those rules. Each dismissal or show failure
 * clears the ad and starts loading the next one.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Holds at most one loaded ad and starts loading on construction. lastShownTime and sessionAdCount
 * live in the companion, so the cooldown and six-ad cap hold for the whole process, across
 * instances. Session totals persist in prefs.
 */
class SmartAdManager(
    private val context: Context,
    private val adUnitId: String
) {
    /**
     * Cleared on dismissal or show failure, so the same ad object is never shown twice.
     */
    private var loadedAd: InterstitialAd? = null
    /**
     * Together with the loadedAd check, this makes loadAd a no-op while a load is in flight or an
     * ad is ready.
     */
    private var isLoading = false

    companion object {
        /**
         * A value of 0 means no ad has been shown in this process, which disables the cooldown
         * check.
         */
        private var lastShownTime = 0L
        /**
         * Counts both rule-based and forced shows; it is not persisted, so it resets when the
         * process restarts.
         */
        private var sessionAdCount = 0
    }

    init {
        loadAd()
    }

    /**
     * A failed load is retried only when a later show call finds no ad and calls loadAd.
     */
    private fun loadAd() {
        if (isLoading || loadedAd != null) return

        isLoading = true

        val request = AdRequest.Builder().build()

        InterstitialAd.load(
            context,
            adUnitId,
            request,
            object : InterstitialAdLoadCallback() {

                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("SmartAdManager", "Ad loaded")
                    loadedAd = ad
                    isLoading = false

                    // Default handler for an ad shown without going through this class's show
                    // methods; both showAdIfEligible and forceShowAd replace it before show.
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            loadedAd = null
                            loadAd()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            loadedAd = null
                            loadAd()
                        }
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    loadedAd = null
                    isLoading = false
                }
            }
        )
    }

    fun showAdIfEligible(
        activity: Activity,
        drawingTimeMs: Long,
        forceShow: Boolean,
        onAdClosed: () -> Unit
    ): Boolean {
        val prefs = context.getSharedPreferences("smart_ad_prefs", Context.MODE_PRIVATE)

        if (forceShow) {
            Log.d("SmartAdManager", "Force show - bypassing smart logic")
            return forceShowAd(activity, onAdClosed)
        }

        // The first non-forced call on an install only flips the flag and returns, without
        // counting a session, so totals start from the second call.
        val isFirstLaunch = prefs.getBoolean("is_first_launch", true)
        if (isFirstLaunch) {
            Log.d("SmartAdManager", "First launch - no ad")
            prefs.edit { putBoolean("is_first_launch", false) }
            onAdClosed()
            return false
        }

        // Totals are saved before any rule check, so sessions skipped by the cap or cooldown still
        // count toward power-user status.
        val totalSessions = prefs.getInt("total_sessions", 0) + 1
        val totalDrawingTimeMs = prefs.getLong("total_drawing_time_ms", 0) + drawingTimeMs

        prefs.edit {
            putInt("total_sessions", totalSessions)
            putLong("total_drawing_time_ms", totalDrawingTimeMs)
            putLong("last_session_time", System.currentTimeMillis())
        }

        // A user becomes a power user from the 10th counted session; a session counts as long at 2
        // minutes (120000 ms) of drawing or more.
        val isPowerUser = totalSessions >= 10
        val wasLongSession = drawingTimeMs >= 120_000

        val minCooldownSeconds = AdConfigManager.getInterstitialCooldownSeconds()
        var cooldownMs = minCooldownSeconds * 1000L
        // Example: a 60 s config gives 60000 ms for casual users and 120000 ms for power users.
        if (isPowerUser) cooldownMs = (cooldownMs * 2.0).toLong()

        if (sessionAdCount >= 6) {
            Log.d("SmartAdManager", "Session limit reached")
            onAdClosed()
            return false
        }

        val currentTime = System.currentTimeMillis()
        val timeSinceLastAd = currentTime - lastShownTime

        // Example: a 120000 ms cooldown with the last ad 90000 ms ago logs 30s remaining and shows
        // nothing.
        if (timeSinceLastAd < cooldownMs && lastShownTime > 0) {
            Log.d(
                "SmartAdManager",
                "Cooldown active: ${(cooldownMs - timeSinceLastAd) / 1000}s remaining " +
                "(${if (isPowerUser) "power" else "casual"} user)"
            )
            onAdClosed()
            return false
        }

        // Reduces to: casual users are always eligible, and power users only after a long session.
        val shouldShowAd = if (isPowerUser && !wasLongSession)
            false
        else
            wasLongSession || !isPowerUser

        if (!shouldShowAd) {
            Log.d("SmartAdManager", "Power user, short session - skipping ad to maintain goodwill")
            onAdClosed()
            return false
        }

        val ad = loadedAd
        return if (ad != null) {
            // The callback is set before show(activity) so dismissal is caught. onAdClosed runs on
            // every path, either directly or from this callback.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadedAd = null
                    loadAd()
                    onAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    loadedAd = null
                    loadAd()
                    onAdClosed()
                }

                override fun onAdShowedFullScreenContent() {}
            }

            ad.show(activity)
            // Uses the time captured before the checks, so the next cooldown counts from this
            // show, not from dismissal.
            lastShownTime = currentTime
            sessionAdCount++

            Log.d(
                "SmartAdManager",
                "Ad shown ($sessionAdCount/6) - " +
                "${if (isPowerUser) "power" else "casual"} user, " +
                if (wasLongSession) "long session" else "short session"
            )

            true
        } else {
            // With no ad ready, this starts a load for a later call and returns false without
            // waiting.
            loadAd()
            onAdClosed()
            false
        }
    }

    /**
     * Skips the first-launch, cap, cooldown and session rules and leaves the persisted totals
     * alone. It still bumps sessionAdCount and resets lastShownTime, which restricts later
     * showAdIfEligible calls.
     */
    fun forceShowAd(activity: Activity, onAdClosed: () -> Unit): Boolean {
        val currentTime = System.currentTimeMillis()
        val ad = loadedAd

        return if (ad != null) {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadedAd = null
                    loadAd()
                    onAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    loadedAd = null
                    loadAd()
                    onAdClosed()
                }

                override fun onAdShowedFullScreenContent() {}
            }

            ad.show(activity)

            lastShownTime = currentTime
            sessionAdCount++
            Log.d("SmartAdManager", "Ad force shown (user choice)")
            true
        } else {
            Log.d("SmartAdManager", "No ad available to force show")
            loadAd()
            onAdClosed()
            false
        }
    }
}
