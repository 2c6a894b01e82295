/*
 * Robolectric tests of the ad flows: rewarded ads and the ad-free time they grant, multi-video ad
 * packages, the app-open ad on return to the foreground, and a push message turned into a
 * notification. Before each test the bundled config is installed in AdConfigManager and the
 * RewardedAdManager singleton is cleared, so every test gets a fresh instance bound to its own
 * Application. Ads appear here as dialogs. closeLatestAd clicks the first Button in the latest
 * dialog, and later() moves the main looper clock forward so that timed rewards fire.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.startup.InitializationProvider
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Services.DrawFirebaseMessagingService
import com.velvalix.drawanywhere.activity.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdFlowsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Read from the app's bundled config once per test instance; tests change single fields
     * through copy() and install the result again.
     */
    private val bundled = ConfigLoader.loadAdConfig(app)

    @Before fun setUp() {
        // Runs the work already queued on the main looper, such as start-up tasks, before the
        // bundled config is installed.
        ShadowLooper.idleMainLooper()
        AdConfigManager.setAdConfig(bundled)
        // A new app per test: drop the singleton made with the last one
        RewardedAdManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * idleFor advances the paused main looper's clock and runs every task due in that span, so
     * later(16) runs the tasks posted up to 16 s ahead.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun closeLatestAd() {
        // Depth-first search that returns the first Button in the tree, or null; the !! fails the
        // test when the dialog has none.
        fun find(v: View): Button? = v as? Button ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun rewardedAds(): RewardedAdManager =
        RewardedAdManager.getInstance(app, app.getString(R.string.rewarded_ad_id)).also { it.loadAdIfNeeded(); ShadowLooper.idleMainLooper() }

    @Test fun rewardedAdGrantsAdFreeTimeCappedAtMaxHours() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = rewardedAds()
        var failed = 0
        var limit = 0
        // Closed before the reward: no time, but the caller hears of it
        ads.showAd(activity, { }, { failed++ }, { limit++ })
        // Closed at once: the failure callback runs once and no ad-free time is granted.
        closeLatestAd()
        assertEquals(1, failed)
        assertFalse(ads.isAdFreeActive())
        // Watched: one hour (first package), twice, capped at max_ad_free_hours = 1
        AdConfigManager.setAdConfig(bundled.copy(ad_config = bundled.ad_config.copy(max_ad_free_hours = 1)))
        repeat(2) {
            ads.showAd(activity, { }, { failed++ }, { limit++ })
            // Sixteen seconds of looper time pass before closing, so the ad counts as watched.
            later(16)
            closeLatestAd()
        }
        assertTrue(ads.isAdFreeActive())
        // Two one-hour rewards under a one-hour cap leave 58 to 60 minutes, not about 120.
        assertTrue(ads.getRemainingAdFreeMinutes() in 58..60)
        AdConfigManager.setAdConfig(bundled.copy(ad_config = bundled.ad_config.copy(max_ad_free_hours = 0)))
        ads.showAd(activity, { }, { failed++ }, { limit++ })
        // With the cap at 0 the limit callback runs and the failure count stays at 1.
        assertEquals(1, limit)
        assertEquals(1, failed)
    }

    @Test fun adPackageOfNVideosGrantsItsHours() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = rewardedAds()
        val threeHours = AdPackageManager.getAdPackages().first { it.videos == 2 }
        var progress = 0
        var total = -1
        var finished = false
        // Dispatchers.Main runs here on the Robolectric main looper, so the package's coroutine
        // only moves forward as the test idles that looper.
        CoroutineScope(Dispatchers.Main).launch {
            AdPackageManager.watchPackageVideos(threeHours, activity, ads, { done, _ -> progress = done }, { total = it }, { finished = true })
        }
        // Each round shows a video, waits past the reward, closes the video and leaves two seconds
        // before the next one.
        repeat(2) {
            ShadowLooper.idleMainLooper()
            later(16)
            closeLatestAd()
            later(2)
        }
        assertEquals(2, progress)
        // The package's hours replace single rewards: 178 to 180 minutes is three hours, not two.
        assertTrue(ads.getRemainingAdFreeMinutes() in 178..180)
        assertTrue(total in 2..3)
        // finished stays false after a full package; the next block shows that finished is the
        // callback for an early end.
        assertFalse(finished)
        // A video closed early ends the package instead of leaving it waiting
        CoroutineScope(Dispatchers.Main).launch {
            AdPackageManager.watchPackageVideos(threeHours, activity, ads, { _, _ -> }, { total = -1 }, { finished = true })
        }
        ShadowLooper.idleMainLooper()
        closeLatestAd()
        assertTrue(finished)
    }

    @Test fun appOpenAdShownOnForegroundOnlyWhenRulesAllow() {
        // Registering the androidx startup provider runs the initializers declared under this
        // authority, as happens at app start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.velvalix.drawanywhere.androidx-startup")
        // Each call opens an activity and counts all dialogs shown so far. It then stops the
        // activity and lets a second pass, so the next call is a fresh return to the foreground.
        fun foreground(): Int {
            val controller = Robolectric.buildActivity(Activity::class.java).setup()
            ShadowLooper.idleMainLooper()
            val shown = ShadowDialog.getShownDialogs().size
            controller.pause().stop()
            later(1)
            return shown
        }
        assertEquals(0, foreground()) // first launch: only its time is kept
        // A first launch 25 hours back places the app past the cool-off.
        PrefsStore.setFirstLaunchTime(app, System.currentTimeMillis() - 25 * 3_600_000L)
        AdConfigManager.setAdsEnabledOverride(false)
        assertEquals(0, foreground()) // ads off
        AdConfigManager.setAdsEnabledOverride(null)
        // The first eligible foreground only starts the load; the ad appears on the next one.
        assertEquals(0, foreground()) // past the cool-off: the ad loads
        assertEquals(1, foreground())
        assertTrue(AppOpenAdManager.isAdSuppressed())
        closeLatestAd()
        // getShownDialogs is cumulative, so a count of 1 again means no second ad appeared.
        assertEquals(1, foreground()) // frequency cap
    }

    @Test fun pushMessageBecomesANotificationThatOpensTheLauncher() {
        // The intent carries what a Firebase messaging delivery holds: the messaging action, the
        // gcm.notification title and body, and a data field.
        val intent = Intent(app, DrawFirebaseMessagingService::class.java)
            .setAction("com.google.firebase.MESSAGING_EVENT")
            .putExtra("gcm.notification.title", "New brushes")
            .putExtra("gcm.notification.body", "Try the neon pen")
            .putExtra("action", "open_feature")
        Robolectric.buildService(DrawFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New brushes", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try the neon pen", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification's PendingIntent wraps an intent for SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
