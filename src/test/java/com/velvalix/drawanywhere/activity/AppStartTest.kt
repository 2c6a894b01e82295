/*
 * Robolectric tests that start the app from its launcher and follow it to the tabbed home screen.
 * They also cover application setup, the forced-update dialog, tab switching, the remote tab's
 * on/off config and where a notification leads. Screens are read and tapped through ScreenDriver's
 * `click`, `shows` and `until` helpers. `until` polls a condition and returns whether it became
 * true. Each test starts from `ScreenDriver.prepare()`. Remote Config defaults are emptied after
 * each test, because the `FirebaseRemoteConfig` instance is shared and would otherwise carry one
 * test's config into the next.
 */
package com.velvalix.drawanywhere.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.velvalix.drawanywhere.DrawAnyWhereApplication
import com.google.firebase.database.FirebaseDatabase
import com.velvalix.drawanywhere.Util.FirebaseTrialManager
import com.velvalix.drawanywhere.Util.NotificationHelper
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.activity.ScreenDriver.click
import com.velvalix.drawanywhere.activity.ScreenDriver.shows
import com.velvalix.drawanywhere.activity.ScreenDriver.until
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play reports an update for the force-update test (the real Play service is absent here). */
@Implements(AppUpdateManagerFactory::class)
class ShadowUpdateFactory {
    companion object {
        @JvmStatic @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).apply { setUpdateAvailable(300) }
    }
}

/** Issue 7: the app starts from its launcher and hands over to the tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * This is a getter rather than a stored value, so each access reads the application of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun prepare() = ScreenDriver.prepare()

    @After fun clearRemoteValues() { FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap()) }

    /** Starts SplashActivity and returns the LaunchActivity it hands over to. */
    private fun startFromLauncher(): ActivityController<LaunchActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // `until` waits for the splash to start something. `peekNextStartedActivity` only looks at
        // it, and the following `nextStartedActivity` removes it from the queue so later checks do
        // not see it again.
        val next = shadowOf(app).run { until { peekNextStartedActivity() != null }; nextStartedActivity }
        assertEquals(LaunchActivity::class.java.name, next.component?.className)
        assertTrue(splash.get().isFinishing)
        // LaunchActivity is built from the intent the splash sent, so anything the splash put in
        // it arrives. The call returns only after the home tab's text is on screen.
        return Robolectric.buildActivity(LaunchActivity::class.java, next).setup().also { until { shows("How to draw") } }
    }

    @Test fun applicationSetsUpAdsNotificationsAndTrialStore() {
        assertTrue(app is DrawAnyWhereApplication)
        // The channel id must match the one the application creates. A missing channel makes
        // `getNotificationChannel` return null and fails the assertion.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("drawanywhere_default"))
        assertTrue(MobileAds.isInitialized())
        // A restart with the local data lost gets the first launch back from the trial store.
        FirebaseDatabase.getInstance().getReference("trial_data").child(FirebaseTrialManager.getDeviceId(app))
            .child("first_launch").setValue(1234L)
        // Calling `onCreate` a second time acts as the restart. `until` is needed because the
        // first launch time arrives from the database asynchronously.
        app.onCreate()
        assertTrue(until { PrefsStore.getFirstLaunchTime(app) == 1234L })
    }

    @Test fun launcherHandsOverToHomeWithTheLandingConfig() {
        startFromLauncher()
        assertTrue(shows("Draw Anywhere"))
        assertTrue(shows("Contact us"))
        assertTrue(shows("Home") && shows("Settings"))
    }

    /**
     * `instrumentedPackages` has Robolectric instrument the Play update classes, which lets
     * `ShadowUpdateFactory` take their place.
     */
    @Test @Config(shadows = [ShadowUpdateFactory::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
    fun requiredUpdateShowsTheDialogWhoseButtonOpensTheStore() {
        // Setting defaults gives the splash this forced-update config without any fetch.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("force_update_config_v2" to
            """{"enabled":true,"minRequiredBuildNumber":214,"message":"Please update","playStoreUrl":"https://play.google.com/store/apps/details?id=x"}"""))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(until { shows("Update now") })
        assertTrue(shows("Please update"))
        click("Update now")
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=x", store.dataString)
        // After sending the user to the store, the splash must not also hand over to
        // LaunchActivity. The safe call copes with no further activity having been started.
        assertFalse(shadowOf(app).run { nextStartedActivity?.component?.className == LaunchActivity::class.java.name })
    }

    @Test fun tabsSwitchAndRemoteFollowsItsConfig() {
        startFromLauncher()
        click("Settings")
        assertTrue(until { shows("Push notifications") })
        click("Remote")
        assertTrue(until { shows("Remote Drawing") })
        click("Home")
        assertTrue(until { shows("How to draw") })
    }

    @Test fun remoteTabHiddenWhenItsConfigDisablesIt() {
        // Only the `enabled` flag is given, which is enough to hide the tab.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("remote_feature_config" to """{"enabled":false}"""))
        startFromLauncher()
        // `texts()` is searched directly, because here the test needs the label to be absent from
        // the screen, not waited for.
        assertFalse("Remote" in ScreenDriver.texts())
    }

    @Test fun notificationOpensTheLauncher() {
        // Id 7 is used again below to fetch the posted notification from the shadow
        // NotificationManager.
        NotificationHelper.showNotification(app, "Hello", "News", 7)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        // The launcher entry is resolved from the manifest, and it must be the same activity the
        // notification opens.
        val launcher = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        assertEquals(SplashActivity::class.java.name, launcher?.activityInfo?.name)
    }
}
