/*
 * Runs the app's first start from the splash screen to the ad-free package list and writes a PNG
 * of each stage through ScreenDriver.screenshot. Native graphics mode makes the drawn pixels real.
 * The intent the splash screen starts is captured and used to build LaunchActivity, so the launch
 * gets the same extras as on a device.
 */
package com.velvalix.drawanywhere.activity

import com.velvalix.drawanywhere.activity.ScreenDriver.click
import com.velvalix.drawanywhere.activity.ScreenDriver.screenshot
import com.velvalix.drawanywhere.activity.ScreenDriver.shows
import com.velvalix.drawanywhere.activity.ScreenDriver.until
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * The start command: starts the app from its launcher as a user does on a first run, grants the
 * overlay permission from Home, goes through the tabs and writes a PNG of each screen it reaches
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        ScreenDriver.prepare()
        val out = File("target/screens")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits until the splash screen has been laid out, so its picture is not an empty 1 × 1
        // bitmap.
        until { splash.window.decorView.width > 1 }
        screenshot(splash, File(out, "1-splash.png"))
        // Polls until the splash screen has started its next activity, then takes that intent off
        // the queue.
        val next = shadowOf(RuntimeEnvironment.getApplication()).run { until { peekNextStartedActivity() != null }; nextStartedActivity }
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, next).setup()
        val launch = controller.get()
        assertTrue(until { shows("How to draw") })
        // First run: the overlay settings screen opens, the user allows drawing over apps and comes back.
        click("Open settings")
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming replays the return from the overlay settings screen with the
        // permission now granted.
        controller.pause().resume()
        until { !shows("Overlay permission needed") }
        screenshot(launch, File(out, "2-home.png"))
        for ((i, tab) in listOf("Remote", "Settings").withIndex()) {
            // A tab that is not on screen is skipped, and its number is left unused.
            if (!shows(tab)) continue
            click(tab)
            // A fixed second of clock lets the tab's content settle before the picture.
            until(1000) { false }
            screenshot(launch, File(out, "${i + 3}-${tab.lowercase()}.png"))
        }
        click("Home")
        until { shows("Choose Your Ad-Free Time") }
        click("Choose Your Ad-Free Time")
        until { shows("3 hours") }
        until(1000) { false }
        screenshot(launch, File(out, "5-ad-free-packages.png"))
        println("Screens written to ${out.absolutePath}")
    }
}
