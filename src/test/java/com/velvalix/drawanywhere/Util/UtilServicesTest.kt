/*
 * Robolectric tests of the app's config and monetisation helpers. They cover how AdConfigManager
 * combines bundled settings with Remote Config values, SmartAdManager's rules for the close
 * interstitial, trial counting in PremiumFeatureManager, and AdFreeManager's answer to a restore.
 * Before each test the Remote Config defaults are emptied, AdConfigManager is initialized again,
 * and the test waits for the log line of that load. tearDown resets the defaults and both
 * overrides that tests set on AdConfigManager.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.app.Application
import android.widget.Button
import android.view.View
import android.view.ViewGroup
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

// Plain Application until DrawAnyWhereApplication comes into the build with the screens
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class UtilServicesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The values set as defaults on this instance are what the tests use as remote values.
     */
    private val remote = FirebaseRemoteConfig.getInstance()

    @Before fun setUp() {
        // Empty defaults leave the bundled config to answer.
        remote.setDefaultsAsync(emptyMap())
        initializeAndAwaitRemoteLoad()
        // 6 is the bundled max_ad_free_hours, so this fails if an earlier remote value is still in
        // effect.
        assertEquals(6, AdConfigManager.getMaxAdFreeHours())
    }

    @After fun tearDown() {
        remote.setDefaultsAsync(emptyMap())
        AdConfigManager.setAdsEnabledOverride(null)
        AdConfigManager.setInterstitialCooldownOverride(null)
    }

    private fun awaitMain(done: () -> Boolean) {
        // At most 200 rounds with 25 ms sleeps, about five seconds, before the wait fails.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met in time")
    }

    // Waits for this call's background load, so an earlier call's load cannot land after it.
    private fun initializeAndAwaitRemoteLoad() {
        // ShadowLog keeps the test's log lines, so counting this tag's load messages shows how
        // many loads have finished.
        fun loads() = ShadowLog.getLogsForTag("AdConfigManager").count { it.msg.startsWith("Remote Ad config loaded") }
        val before = loads()
        AdConfigManager.initialize(app)
        // Waits for the count to rise above its value from before initialize.
        awaitMain { loads() > before }
    }

    private fun closeLatestAd() {
        fun find(v: View): Button? = v as? Button ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun bundledConfigAnswersWhenRemoteConfigHasNothingSet() {
        assertTrue(AdConfigManager.areAdsEnabled())
        assertTrue(AdConfigManager.shouldShowAppOpenAds())
        assertTrue(AdConfigManager.isIapEnabled() && AdConfigManager.isPremiumFeaturesEnabled())
        // Only enabled subscriptions are listed, in config order.
        assertEquals(listOf("premium_monthly", "pro_monthly"), AdConfigManager.getEnabledSubscriptions().map { it.product_id })
        assertEquals(listOf(1, 2, 3), AdConfigManager.getAdPackages().map { it.videos })
        // Each rewarded video is worth 60 minutes.
        assertEquals(60, AdConfigManager.rewardMinutes())
        assertEquals(120, AdConfigManager.getInterstitialCooldownSeconds())
        assertEquals(10_000L, AdConfigManager.getMinDrawingTimeMillis())
        // text_tool is gated with five tries; pen is not a listed feature.
        assertEquals(5, AdConfigManager.getTrialLimit("text_tool"))
        assertTrue(AdConfigManager.hasFeature("text_tool"))
        assertFalse(AdConfigManager.hasFeature("pen"))
        assertFalse(ConfigLoader.loadForceUpdate(app).enabled)
        assertEquals(3, ConfigLoader.loadLandingPageConfig(app).tiles.size)
        // 43200 minutes is 30 days.
        assertEquals(43200, ConfigLoader.loadRemoteFeatureConfig(app).premiumSettings.trialDurationMinutes)
        assertTrue(ConfigLoader.loadWhatsNewConfig(app).features.isNotEmpty())
    }

    @Test fun remoteConfigValuesOverrideTheBundledOnes() {
        // The values arrive as a string, an int and a JSON string; the JSON sets only
        // max_ad_free_hours.
        remote.setDefaultsAsync(mapOf(
            "p_ads_enabled" to "false",
            "p_interstitial_cooldown" to 30,
            "premium_config_v2" to """{"ad_config":{"max_ad_free_hours":2}}"""
        ))
        initializeAndAwaitRemoteLoad()
        assertEquals(2, AdConfigManager.getMaxAdFreeHours())
        assertFalse(AdConfigManager.areAdsEnabled())
        // With ads disabled, no ad is shown on close either.
        assertFalse(AdConfigManager.shouldShowAdOnClose())
        assertEquals(30, AdConfigManager.getInterstitialCooldownSeconds())
    }

    @Test fun closeInterstitialRules() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A one-second cooldown keeps the test short.
        AdConfigManager.setInterstitialCooldownOverride(1)
        val manager = SmartAdManager(activity, "ca-app-pub-3940256099942544/1033173712")
        ShadowLooper.idleMainLooper()
        var closed = 0
        // The very first call shows nothing
        assertFalse(manager.showAdIfEligible(activity, 200_000, false) { closed++ })
        assertNull(ShadowDialog.getLatestDialog())
        // A 5-second session is shown here. closed is 1 only because of the refused first call,
        // and it stays 1 until this ad closes.
        assertTrue(manager.showAdIfEligible(activity, 5_000, false) { closed++ })
        assertEquals(1, closed)
        closeLatestAd()
        assertEquals(2, closed)
        // The cooldown holds across instances (a new one per drawing screen)
        val next = SmartAdManager(activity, "ca-app-pub-3940256099942544/1033173712")
        ShadowLooper.idleMainLooper()
        // A new instance still sees the one-second cooldown from the previous instance's ad.
        assertFalse(next.showAdIfEligible(activity, 5_000, false) { closed++ })
        // Waits past the one-second cooldown.
        Thread.sleep(1_100)
        assertTrue(next.showAdIfEligible(activity, 5_000, false) { closed++ })
        closeLatestAd()
        // Power users (10+ sessions) skip short sessions
        app.getSharedPreferences("smart_ad_prefs", 0).edit().putInt("total_sessions", 20).commit()
        AdConfigManager.setInterstitialCooldownOverride(0)
        assertFalse(next.showAdIfEligible(activity, 60_000, false) { closed++ })
        // With 20 sessions, a 60-second session is refused and a 130-second one is shown.
        assertTrue(next.showAdIfEligible(activity, 130_000, false) { closed++ })
        closeLatestAd()
        // At most six per process
        repeat(3) {
            assertTrue(next.showAdIfEligible(activity, 130_000, false) { closed++ })
            closeLatestAd()
        }
        assertFalse(next.showAdIfEligible(activity, 130_000, false) { closed++ })
        assertEquals(10, closed)
    }

    @Test fun gatedFeatureAllowedDuringTrialAndRefusedAfterAlsoAfterRestart() {
        val free = AdFreeManager.AdFreeMode.FREE
        // Five uses pass, matching the trial limit of 5.
        repeat(5) {
            assertTrue(PremiumFeatureManager.canUseFeature(app, "text_tool", free, emptySet()))
            PremiumFeatureManager.recordUsage(app, "text_tool")
            ShadowLooper.idleMainLooper()
        }
        assertFalse(PremiumFeatureManager.canUseFeature(app, "text_tool", free, emptySet()))
        assertEquals("0 tries remaining", PremiumFeatureManager.getRemainingTriesMessage("text_tool"))
        // A pro_monthly subscription lifts the trial limit.
        assertTrue(PremiumFeatureManager.canUseFeature(app, "text_tool", free, setOf("pro_monthly")))
        // pen is not a listed feature and is allowed with no trial.
        assertTrue(PremiumFeatureManager.canUseFeature(app, "pen", free, emptySet()))

        // Restart: the process's counts are gone; the app start reads them back from the store
        (FirebaseTrialManager::class.java.getDeclaredField("usageCounts").apply { isAccessible = true }
            .get(FirebaseTrialManager) as MutableMap<*, *>).clear()
        // With the in-memory counts cleared, this call and an idle still leave text_tool refused,
        // so the five uses are read back from the stored counts.
        PremiumFeatureManager.resetAllFeatureUsage(app)
        ShadowLooper.idleMainLooper()
        assertFalse(PremiumFeatureManager.canUseFeature(app, "text_tool", free, emptySet()))
    }

    @Test fun restorePurchasesAnswersNothingBought() {
        val manager = AdFreeManager.getInstance(app)
        var answer: Pair<Boolean, String>? = null
        manager.restorePurchases { ok, message -> answer = ok to message }
        // The answer arrives on a callback, so the main looper is polled until it does.
        awaitMain { answer != null }
        // With nothing bought, the restore answers false and the state stays FREE with no
        // products.
        assertFalse(answer!!.first)
        assertEquals(emptySet<String>(), manager.purchasedProducts.value)
        assertEquals(AdFreeManager.AdFreeMode.FREE, manager.adFreeMode.value)
        assertFalse(manager.isPremium() || manager.isPro())
        assertNull(manager.getFormattedPrice("pro_monthly"))
    }
}
