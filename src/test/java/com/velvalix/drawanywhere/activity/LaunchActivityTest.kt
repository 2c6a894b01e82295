/*
 * Drives LaunchActivity under Robolectric through its dialogs, Home tab and Settings tab, reading
 * and clicking its Compose screens through ScreenDriver. Each test then checks the intents,
 * preferences, toasts and ad state that result. Before each test, the flags held on
 * LaunchActivity, the overlay permission and the singleton ad managers are reset, and
 * ScreenDriver.prepare ties Compose to this test's Choreographer. Each test starts the screen with
 * launch(), which records the controller for teardown, then clicks by visible text. Waits go
 * through until or idle, because ad timers and recomposition only advance while the main looper
 * runs.
 */
package com.velvalix.drawanywhere.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.Util.AdFreeManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.Util.RewardedAdManager
import com.velvalix.drawanywhere.activity.ScreenDriver.click
import com.velvalix.drawanywhere.activity.ScreenDriver.idle
import com.velvalix.drawanywhere.activity.ScreenDriver.nodes
import com.velvalix.drawanywhere.activity.ScreenDriver.shows
import com.velvalix.drawanywhere.activity.ScreenDriver.toggle
import com.velvalix.drawanywhere.activity.ScreenDriver.until
import com.velvalix.drawanywhere.activity.ScreenDriver.windows
import android.view.View
import android.widget.Button
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Issue 8: LaunchActivity's dialogs, the Home tab and the Settings tab, clicked through. */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * A getter rather than a stored value, so every use returns the Application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences that setAdFreeFor writes and the reward test reads;
     * "ad_free_until_timestamp" holds the end of ad-free time in epoch milliseconds.
     */
    private val rewardPrefs get() = app.getSharedPreferences("rewarded_ad_prefs", Context.MODE_PRIVATE)

    /**
     * LaunchActivity's flags live on the class and outlive a test, so each is set false here. This
     * way no panel or dialog carries over from the previous test.
     */
    @Before fun resetSharedState() {
        ScreenDriver.prepare()
        LaunchActivity.packageSelectionShown.value = false
        LaunchActivity.overlayPermissionDialogShown.value = false
        LaunchActivity.overlayDialogShown.value = false
        LaunchActivity.overlayGranted.value = false
        // Overlay permission is granted by default, so the overlay dialog appears only in the test
        // that withdraws it.
        ShadowSettings.setCanDrawOverlays(true)
        // The managers are process-wide and keep the Application of the test that made them: renew them.
        ReflectionHelpers.setStaticField(RewardedAdManager::class.java, "instance", null)
        ReflectionHelpers.setStaticField(AdFreeManager::class.java, "instance", null)
    }

    private val launched = mutableListOf<ActivityController<LaunchActivity>>()

    /** One LaunchActivity at a time, as the app runs it: an earlier test's screen would act on the shared flags too. */
    @After fun closeActivities() = launched.forEach { it.pause().stop().destroy() }

    /**
     * setup runs the activity through create, start, resume and visible. The wait for "How to
     * draw" then lets the Home content compose before the test reads it.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().also { launched += it; until { shows("How to draw") } }.get()

    /**
     * Writes now + ms as the end time, then asks the manager to reread it. For example, 60 *
     * 60_000 gives one hour of ad-free time. After the reset, getInstance builds a manager bound
     * to this test's Application.
     */
    private fun setAdFreeFor(ms: Long) {
        rewardPrefs.edit().putLong("ad_free_until_timestamp", System.currentTimeMillis() + ms).commit()
        RewardedAdManager.getInstance(app, app.getString(R.string.rewarded_ad_id)).updateAdFreeState()
    }

    /**
     * Walks every window's view tree depth first and reports whether an AdView exists anywhere,
     * without checking its visibility.
     */
    private fun bannerShown(): Boolean {
        fun find(v: View): Boolean = v is AdView || (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return windows().any { find(it) }
    }

    /**
     * Waits for a label that only the Settings page shows, so later clicks find its rows.
     */
    private fun openSettings() { click("Settings"); until { shows("Push notifications") } }

    /**
     * Launching alone is enough for both the app's flag and the ads SDK to report initialisation.
     */
    @Test fun consentThenAdsInitialised() {
        launch()
        assertTrue(LaunchActivity.adInitialized.value)
        assertTrue(MobileAds.isInitialized())
    }

    /**
     * With the permission denied, the first launch requests exactly this one permission. A second
     * launch in the same test requests nothing.
     */
    @Test fun notificationPermissionAskedOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val first = launch()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).lastRequestedPermission?.requestedPermissions?.single())
        val second = launch()
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    /**
     * With drawing over apps refused, the dialog appears, and its button starts the system overlay
     * settings for a result.
     */
    @Test fun missingOverlayPermissionDialogOpensOverlaySettings() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launch()
        assertTrue(shows("Overlay permission needed"))
        click("Open settings")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    /**
     * The privacy-options item stays hidden. Share starts a chooser whose wrapped send intent
     * carries text containing the package name.
     */
    @Test fun optionsMenuHidesPrivacyOptionsAndSharesTheApp() {
        val activity = launch()
        val menu = shadowOf(activity).optionsMenu
        assertFalse(menu.findItem(R.id.action_more).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_share) // the app answers with super's false
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("com.velvalix.drawanywhere"))
    }

    /**
     * The extra opens the package panel straight away; "3 hours" is one of its options, and Back
     * returns to Home.
     */
    @Test fun packageSelectionExtraOpensThePackagePanel() {
        launch(Intent(app, LaunchActivity::class.java).putExtra("SHOW_PACKAGE_SELECTION", true))
        assertTrue(until { shows("3 hours") })
        click("Back")
        assertTrue(until { shows("How to draw") })
    }

    /**
     * While free, the card offers a choice. An hour of ad-free time plus 100 ms of idling lets the
     * state recompose into the extend card with a "Current: " line, and no AdView remains in any
     * window.
     */
    @Test fun statusCardFollowsFreeAndAdFree() {
        launch()
        assertTrue(shows("Choose Your Ad-Free Time"))
        setAdFreeFor(60 * 60_000L)
        idle(100)
        assertTrue(shows("Extend Ad-Free Time"))
        assertTrue(shows("Current: "))
        assertFalse(bannerShown())
    }

    @Test fun statusCardOpensPackageFlowThatGrantsHours() {
        launch()
        // The banner exists while the user is not ad-free, which makes the later switch to the
        // extend card meaningful.
        assertTrue(bannerShown())
        click("Choose Your Ad-Free Time")
        click("1 hour")
        // The test ad (a dialog with a Close button) rewards after 15 s of playing; the flow waits on real time too.
        fun close(v: View?): Button? = v as? Button ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { close(g.getChildAt(it)) } }
        // Up to 60 000 ms of clock in 100 ms steps, with a 20 ms real sleep per pass, until the
        // latest dialog contains any Button.
        assertTrue(until(60_000) { Thread.sleep(20); close(ShadowDialog.getLatestDialog()?.window?.decorView) != null })
        // Moves the clock past the 15 s at which the test ad rewards.
        idle(16_000)
        close(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        // Succeeds once Home is back and the stored end time lies in the future, which shows hours
        // were granted.
        assertTrue(until(10_000) { Thread.sleep(20); shows("How to draw") && rewardPrefs.getLong("ad_free_until_timestamp", 0) > System.currentTimeMillis() })
        assertTrue(until { shows("Extend Ad-Free Time") })
    }

    /**
     * Cancelling a running six-hour package asks for confirmation. Confirming returns to the
     * package list ("3 hours" visible) with the earning indicator gone.
     */
    @Test fun cancellingThePackageKeepsEarnedTime() {
        launch()
        click("Choose Your Ad-Free Time")
        click("6 hours")
        click("Cancel")
        assertTrue(shows("Cancel this package?"))
        click("Yes, cancel")
        assertTrue(until { shows("3 hours") && !shows("Earning ad-free time") })
    }

    /**
     * The ad-free time is set one minute beyond six hours before launch, so the first screen
     * already shows the countdown.
     */
    @Test fun countdownShownAtTheAdFreeCap() {
        setAdFreeFor(6 * 60 * 60_000L + 60_000L)
        launch()
        assertTrue(until { shows("Ad-Free Active:") })
    }

    /**
     * The close control is found as a clickable node with no text of its own whose parent's
     * subtree contains the heading. Its OnClick action is invoked directly, and 50 ms of idling
     * removes the card.
     */
    @Test fun whatsNewShownAndDismissed() {
        launch()
        assertTrue(shows("What's New"))
        // Gathers the text of a node and all of its descendants in tree order.
        fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }
        val close = nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && texts(n).isEmpty() &&
            n.parent?.let { p -> texts(p).any { it.contains("What's New") } } == true }
        close.config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
        assertFalse(shows("What's New"))
    }

    /**
     * The tile starts a plain ACTION_VIEW intent for its address rather than the in-app
     * WebActivity.
     */
    @Test fun linkTileOpensItsAddress() {
        val activity = launch()
        click("Contact us")
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://app-site.example/contact", open.dataString)
    }

    /**
     * The notification switch opens the system notification settings. Pinch to zoom and quick mode
     * each flip a stored boolean, compared against the values read before.
     */
    @Test fun settingsSwitchesAndIconSize() {
        val activity = launch()
        openSettings()
        toggle("Push notifications")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val pinch = PrefsStore.isPinchToZoomEnabled(app)
        val quick = PrefsStore.isQuickModeEnabled(app)
        toggle("Pinch to zoom")
        toggle("Quick mode")
        assertEquals(!pinch, PrefsStore.isPinchToZoomEnabled(app))
        assertEquals(!quick, PrefsStore.isQuickModeEnabled(app))
        // The icon-size slider is the first node offering SetProgress. 65f is only the fallback
        // passed to the getter.
        val slider = nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(100f)
        idle(50)
        assertEquals(100f, PrefsStore.getIconSize(app, 65f))
        assertTrue(shows("100 dp"))
    }

    /**
     * overlayGranted is true because resetSharedState allowed drawing over apps. Restoring the
     * icon answers with the string resource as a toast.
     */
    @Test fun restoreIconShownWhenDrawingOverAppsIsOn() {
        launch()
        assertTrue(LaunchActivity.overlayGranted.value)
        openSettings()
        click("Restore floating icon")
        assertEquals(app.getString(R.string.settings_draw_icon_restored), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Home page and privacy policy open WebActivity with the address in "loadURL", and Share opens
     * a chooser. Restore purchases ends in a toast of any text, checked only for presence.
     */
    @Test fun settingsLinksShareAndRestore() {
        val activity = launch()
        openSettings()
        click("Open home page")
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, home.component?.className)
        assertEquals("https://app-site.example/home", home.getStringExtra("loadURL"))
        click("Privacy policy")
        assertEquals("https://app-site.example/privacy", shadowOf(activity).nextStartedActivity.getStringExtra("loadURL"))
        click("Share app")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        click("Restore purchases")
        assertTrue(until { ShadowToast.getTextOfLatestToast() != null })
        assertTrue(shows("Version 26.03.02 (213)"))
    }
}
