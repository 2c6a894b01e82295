/*
 * Keeps one app open ad cached and shows it when the whole app returns to the foreground, subject
 * to a chain of gates. Construction registers the instance for per-activity callbacks, which track
 * the current foreground activity, and for process lifecycle events, whose onStart calls
 * showAdIfAppropriate. That method checks remote config, ad-free status, a first-launch cool-off
 * and a frequency cap before showing the ad on the current activity. The show callbacks clear the
 * cached ad and call loadAd to refill it. The last show time and the suppression flag live in the
 * companion, so every instance in the process shares them.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdRequest
import com.velvalix.drawanywhere.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

/**
 * Manager class to handle AdMob App Open Ads lifecycle, caching, and presentation.
 */
class AppOpenAdManager(private val application: Application) : Application.ActivityLifecycleCallbacks,
    DefaultLifecycleObserver {

    /**
     * Cached ad, null until a load succeeds and cleared again after each dismissal or failed show.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set while a request is in flight so repeated loadAd calls do not start overlapping loads;
     * both load callbacks reset it.
     */
    private var isLoadingAd = false
    /**
     * Becomes true only from onAdShowedFullScreenContent and false on dismissal or show failure;
     * while true it blocks a second show.
     */
    private var isShowingAd = false
    /**
     * Updated on activity start and resume, so the ad is shown over whichever activity is in
     * front.
     */
    private var currentActivity: Activity? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    

    /** Check if ad exists and can be shown. */
    fun isAdAvailable(): Boolean = appOpenAd != null && isFresh(4)

    fun loadAd(context: Context) {
        // Skips when a load is already running or a fresh ad is cached; an ad older than four
        // hours fails isAdAvailable, so a new one is loaded and replaces it.
        if (isLoadingAd || isAdAvailable()) return

        isLoadingAd = true
        val request = AdRequest.Builder().build()

        // Fall back to a fixed ad unit if the resource cannot be read
        val adUnitId = try {
             context.getString(R.string.app_open_ad_id)
        } catch (e: Exception) {
             "ca-app-pub-3940256099942544/9258524516"
        }

        AppOpenAd.load(
            context,
            adUnitId,
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("AppOpenAdManager", "Ad failed to load: ${loadAdError.message}")
                    isLoadingAd = false
                }

                override fun onAdLoaded(ad: AppOpenAd) {
                    Log.d("AppOpenAdManager", "Ad was loaded.")
                    appOpenAd = ad
                    isLoadingAd = false
                    // Stamps the time that isFresh measures from; without it a newly loaded ad
                    // would count as stale.
                    loadTime = Date().time
                }
            })
    }

    

    companion object {
        /**
         * Zero means no ad has been shown in this process yet, which the frequency cap treats as
         * no limit.
         */
        private var lastAdShownMillis: Long = 0L

        /** Set once an app open ad has been shown. */
        private var adSuppressed: Boolean = false

        fun isAdSuppressed(): Boolean = adSuppressed
        fun setAdSuppressed(value: Boolean) { adSuppressed = value }
    }

    

    fun showAdIfAppropriate() {
        if (!AdConfigManager.areAdsEnabled() || !AdConfigManager.shouldShowAppOpenAds()) {
            Log.d("AppOpenAdManager", "App Open Ads disabled in config.")
            return
        }

        // Ad-free status is held by the rewarded ad manager, so it is fetched with the rewarded
        // unit id even though no rewarded ad is shown here.
        val adRepo = RewardedAdManager.getInstance(application, application.getString(R.string.rewarded_ad_id))
        if (adRepo.isAdFreeActive()) {
            Log.d("AppOpenAdManager", "User has Ad-Free status.")
            return
        }
        
        // --- Logic: First Launch Setup & Cool-Off ---
        val installTime = PrefsStore.getFirstLaunchTime(application)
        val now = System.currentTimeMillis()

        if (installTime == 0L) {
            // First run ever, just save time and return (don't ad them immediately)
            PrefsStore.setFirstLaunchTime(application, now)
            Log.d("AppOpenAdManager", "First launch detected. Setting timestamp and skipping ad.")
            return
        }

        val coolOffHours = AdConfigManager.getAppOpenCoolOffHours()
        // Integer division truncates to whole hours: an install 90 minutes ago gives 5,400,000 /
        // 3,600,000 = 1, so with a cool-off of 2 the ad is still skipped.
        val hoursSinceInstall = (now - installTime) / (1000 * 60 * 60)

        if (hoursSinceInstall < coolOffHours) {
            Log.d("AppOpenAdManager", "In Cool-off period. Hours since install: $hoursSinceInstall (Limit: $coolOffHours)")
            return
        }

        // --- Logic: Frequency Cap ---
        val minSeconds = AdConfigManager.getAppOpenFrequencySeconds()
        val lastAdTime = lastAdShownMillis
        val timeSinceLastAd = (now - lastAdTime) / 1000 // in seconds

        // The lastAdTime > 0 check lets the first ad of the process through; after that, with a
        // 300 second limit and the last ad 120 seconds ago, the show is refused.
        if (lastAdTime > 0 && timeSinceLastAd < minSeconds) {
            Log.d("AppOpenAdManager", "Frequency Cap: Too soon to show ad. Seconds since last ad: $timeSinceLastAd (Limit: $minSeconds)")
            return
        }

        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenAdManager", "Will show ad.")
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // The ad must be cleared before loadAd runs, because loadAd returns early
                    // while isAdAvailable is true and a kept reference would block the refill.
                    appOpenAd = null
                    isShowingAd = false
                    Log.d("AppOpenAdManager", "Ad dismissed.")

                    // Load next ad - Use current activity or fallback to application
                    loadAd(currentActivity ?: application)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("AppOpenAdManager", "Ad failed to show: ${adError.message}")
                    appOpenAd = null // ensure null state
                    isShowingAd = false
                    loadAd(currentActivity ?: application)
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d("AppOpenAdManager", "onAdShowedFullScreenContent")
                    isShowingAd = true
                    // Feeds the frequency cap on the next foreground event.
                    lastAdShownMillis = System.currentTimeMillis()
                    setAdSuppressed(true)
                }
            }
            // Attached before show so that the shown, dismissed and failure events reach this
            // callback.
            appOpenAd?.fullScreenContentCallback = fullScreenContentCallback

            val activity = currentActivity

            // With no tracked activity nothing is shown, and the ad stays cached for the next
            // foreground event.
            if (activity != null) {
                // Never show the ad over the splash screen
                if (activity is com.velvalix.drawanywhere.activity.SplashActivity) {
                    Log.d("AppOpenAdManager", "Skipping ad on SplashActivity")
                    return
                }
                appOpenAd?.show(activity)
            }
        } else {
            // Log if we are here because of state
            Log.d("AppOpenAdManager", "Cannot show ad: isAdAvailable=${isAdAvailable()}, isShowingAd=${isShowingAd}")
            // A missing or stale ad triggers a load so one may be ready next time; when an ad is
            // only blocked because one is showing, nothing is loaded.
            if (!isAdAvailable()) {
                loadAd(currentActivity ?: application)
            }
        }
    }

    private var loadTime: Long = 0

    fun isFresh(hours: Long): Boolean {
        // Measured from loadTime; while loadTime is still 0 the difference is the whole epoch
        // time, so the result is false.
        val dateDifference: Long = Date().time - loadTime
        // One hour is 3,600,000 ms, so isFresh(4) accepts ads loaded less than 14,400,000 ms ago.
        return dateDifference < (hours * 3600000L)
    }

    // LifecycleObserver & ActivityCallbacks Methods

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Clears only when the destroyed activity is the tracked one, so tearing down a background
        // activity does not drop the foreground reference.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }
    override fun onActivityStopped(activity: Activity) {}

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Log.d("AppOpenAdManager", "App comes to foreground")
        // The process-level onStart fires when the app becomes visible again, which is the single
        // trigger for showing an app open ad.
        showAdIfAppropriate()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
