/*
 * Robolectric tests of the floating bubble and its foreground service. Each test makes the
 * app-side call and takes the service intent that Robolectric recorded instead of starting a
 * service. It then builds DrawLauncher from that intent with start(), which also stores the
 * controller for cleanup. The bubble and the stop target are found by type among the views the
 * shadow window manager holds, and touches sent to the bubble check dragging, tapping and
 * dropping. The capture tests follow ScreenCaptureManager from its dialog, through the system
 * prompt result, to the start and stop capture intents the service receives.
 */
package com.velvalix.drawanywhere.Services

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.LaunchPermissionManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.Util.ScreenCaptureManager
import com.velvalix.drawanywhere.activity.DrawActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DrawLauncherTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds every controller from start() so that endServices can destroy it. The drag test
     * removes its own controller after destroying it, and the isRunning check skips destroy once
     * the service no longer reports running.
     */
    private val services = mutableListOf<ServiceController<DrawLauncher>>()

    @After
    fun endServices() = services.forEach { if (DrawLauncher.isRunning()) it.destroy() }

    private fun start(intent: Intent) =
        Robolectric.buildService(DrawLauncher::class.java, intent).create().startCommand(0, 1).also { services.add(it) }

    /** showIcon as the app calls it, then the service Android would start from its intent. */
    private fun showBubble(): ServiceController<DrawLauncher> {
        // The overlay permission has to be granted first: the permission test shows that without
        // it showIcon starts nothing.
        ShadowSettings.setCanDrawOverlays(true)
        FloatingViewManager.showIcon(app)
        // nextStartedService removes the intent it returns, so a later assertNull on it only sees
        // starts made after this one.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DrawLauncher::class.java.name, intent.component!!.className)
        return start(intent)
    }

    private fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * single() fails when there is not exactly one match, so a second bubble added by a duplicate
     * start fails every test that looks the bubble up.
     */
    private fun bubble() = windowViews().filterIsInstance<ImageView>().single()
    private fun stopButton() = windowViews().filterIsInstance<Button>().single()
    private fun View.params() = layoutParams as WindowManager.LayoutParams

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both the current uptime, so the gap between a DOWN and an
        // UP is the real time that passed between the two calls.
        bubble().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun showIconStartsTheForegroundServiceAndPutsTheBubbleOnTheWindowManager() {
        val service = showBubble().get()
        assertTrue(FloatingViewManager.isServiceRunning())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        val params = bubble().params()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        // At mdpi one dp is one pixel, so the default size shows up unchanged as the window width.
        assertEquals(65, params.width) // the icon size setting's default, mdpi
        // The stop target is added together with the bubble but stays hidden until a drag begins.
        assertEquals(View.GONE, stopButton().visibility)
    }

    @Test
    fun withoutOverlayPermissionNothingStarts() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var asked = false
        var started = false
        // handleLaunchFlow answers false and runs the lambda that sets asked, never the one that
        // sets started.
        assertFalse(LaunchPermissionManager.handleLaunchFlow(activity, {}, { asked = true }, { started = true }))
        // Even when called directly, showIcon checks the permission and records no service start.
        FloatingViewManager.showIcon(app)
        assertTrue(asked)
        assertFalse(started)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(FloatingViewManager.isServiceRunning())
    }

    @Test
    fun hideAndShowAgainUseTheRunningService() {
        showBubble()
        // Hiding keeps the service and its window views; only the bubble's visibility changes.
        FloatingViewManager.hideIcon(app)
        assertEquals(View.GONE, bubble().visibility)
        FloatingViewManager.showIcon(app)
        assertEquals(View.VISIBLE, bubble().visibility)
        // Showing again reuses the running service, so no new start intent is recorded.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun dragMovesTheBubbleAndThePositionIsKeptForTheNextStart() {
        val controller = showBubble()
        val start = bubble().params().let { it.x to it.y }
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // The bubble moves by the finger's offset from the DOWN point: (150−100, 130−100) = (50,
        // 30) is added to the starting x and y.
        touch(MotionEvent.ACTION_MOVE, 150f, 130f)
        assertEquals(start.first + 50, bubble().params().x)
        assertEquals(start.second + 30, bubble().params().y)
        // The stop target appears while the bubble is being dragged.
        assertEquals(View.VISIBLE, stopButton().visibility)
        Thread.sleep(550) // a long press, not a tap
        touch(MotionEvent.ACTION_UP, 150f, 130f)
        assertEquals(View.GONE, stopButton().visibility)
        // A long press released away from the stop target opens no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        // destroy() returns the same controller, so removing it keeps endServices from touching it
        // again. The empty window list shows that destroy removes both views.
        services.remove(controller.destroy())
        assertTrue(windowViews().isEmpty())
        assertFalse(DrawLauncher.isRunning())
        // The new service instance places the bubble where the last drag left it, read from what
        // the earlier instance stored.
        showBubble()
        assertEquals(start.first + 50, bubble().params().x)
        assertEquals(start.second + 30, bubble().params().y)
    }

    @Test
    fun iconSizeSettingResizesTheBubble() {
        showBubble()
        PrefsStore.setIconSize(app, 100f)
        // The setting is written first, and updateIconSize then applies it to the running bubble,
        // which becomes 100 × 100.
        FloatingViewManager.updateIconSize()
        assertEquals(100, bubble().params().width)
        assertEquals(100, bubble().params().height)
    }

    @Test
    fun tapOpensDrawActivity() {
        showBubble()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DrawActivity::class.java.name, started.component!!.className)
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, because it has
        // no task of its own.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A tap leaves the service and the bubble running.
        assertTrue(DrawLauncher.isRunning())
    }

    @Test
    fun droppingOnTheStopTargetEndsTheService() {
        val service = showBubble().get()
        val from = bubble().params()
        val target = stopButton().params()
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        // The finger moves by exactly the offset between the bubble's and the target's window
        // positions, so the bubble lands on the target. No UP follows, so the stop happens while
        // the drag reaches the target.
        touch(MotionEvent.ACTION_MOVE, (target.x - from.x).toFloat(), (target.y - from.y).toFloat())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun grantedCaptureRunsTheServiceAsMediaProjectionThenEndsCaptureMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowSettings.setCanDrawOverlays(true)
        var granted = false
        var delivered = false
        // The second lambda is the denied path and fails the test if it is reached.
        val manager = ScreenCaptureManager(activity, { granted = true }, { throw AssertionError("denied") })
        manager.requestScreenCapture { _: Bitmap? -> delivered = true }
        // An in-app explanation dialog comes before the system prompt, and its positive button
        // leads on to the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The system consent screen is requested through startActivityForResult under this request
        // code.
        assertEquals(ScreenCaptureManager.REQUEST_CODE_SCREEN_CAPTURE, request.requestCode)

        // Stands for the user granting the system prompt: RESULT_OK with an empty data intent.
        manager.onActivityResult(ScreenCaptureManager.REQUEST_CODE_SCREEN_CAPTURE, Activity.RESULT_OK, Intent())
        // Granting records two starts. The first is the plain launcher service, built here; the
        // second is the capture request taken on the next line.
        val controller = start(shadowOf(activity).nextStartedService)
        val capture = shadowOf(activity).nextStartedService
        assertEquals(DrawLauncher.ACTION_START_CAPTURE, capture.action)
        // The capture intent goes to the same service instance as start id 2, the way Android
        // delivers a second start.
        controller.withIntent(capture).startCommand(0, 2)
        val service = controller.get()
        // After ACTION_START_CAPTURE the foreground type includes the media projection bit.
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)

        // Advancing the looper by two seconds lets the capture's timed work run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(granted)
        // Robolectric has no MediaProjection/virtual display, so no frame reaches the ImageReader:
        // the result is delivered (as null) and capture mode ends.
        assertTrue(delivered)
        val stop = shadowOf(activity).nextStartedService
        assertEquals(DrawLauncher.ACTION_STOP_CAPTURE, stop.action)
        // Delivering ACTION_STOP_CAPTURE as start id 3 returns the foreground type to special use
        // alone.
        controller.withIntent(stop).startCommand(0, 3)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
    }

    @Test
    fun refusalInTheDialogOrTheSystemPromptCallsTheDeniedPath() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var denied = 0
        val results = mutableListOf<Bitmap?>()
        val manager = ScreenCaptureManager(activity, { throw AssertionError("granted") }, { denied++ })
        manager.requestScreenCapture { results.add(it) }
        // Refusing in the explanation dialog counts one denial and delivers null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // A cancelled system prompt with no data counts the second denial and delivers a second
        // null.
        manager.onActivityResult(ScreenCaptureManager.REQUEST_CODE_SCREEN_CAPTURE, Activity.RESULT_CANCELED, null)
        assertEquals(2, denied)
        assertEquals(listOf<Bitmap?>(null, null), results)
        // Neither refusal starts the service.
        assertNull(shadowOf(activity).nextStartedService)
    }
}
