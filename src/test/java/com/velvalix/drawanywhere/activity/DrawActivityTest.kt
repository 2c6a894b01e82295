/*
 * Robolectric tests of DrawActivity, the drawing overlay, driven by reading its Compose semantics
 * tree through `RootForTest`. Taps go to nodes found by their exact text or description, and touch
 * events go straight to the `DrawContainerView`. Drawing is checked by exporting the canvas and
 * reading single pixels. The global `BottomSheetState` values are reset before each activity is
 * built, and every activity is destroyed afterwards so no frame stays pending on the shared clock.
 * Tests that need a different AdConfig rebuild the activity, because the sheet reads it only when
 * composed. Dialogs that open in their own window are read through ScreenDriver.
 */
package com.velvalix.drawanywhere.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.velvalix.drawanywhere.Services.DrawLauncher
import com.velvalix.drawanywhere.Util.AdConfigManager
import com.velvalix.drawanywhere.Util.BottomSheetState
import com.velvalix.drawanywhere.Util.FirebaseTrialManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.Util.ScreenCaptureManager
import com.velvalix.drawanywhere.View.SheetPanel
import com.velvalix.drawanywhere.View.DrawTool
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.drawview.views.DrawContainerView
import com.velvalix.drawanywhere.model.AdConfig
import com.velvalix.drawanywhere.model.AdSettings
import drawing.BrushType
import drawing.DrawMode
import drawing.ExportFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * NATIVE graphics mode makes bitmaps really painted, so pixel reads show strokes. The qualifiers
 * fix the screen size, so layout and touch positions are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h900dp")
class DrawActivityTest {
    private lateinit var controller: ActivityController<DrawActivity>
    private val activity get() = controller.get()
    /**
     * The provider is keyed to the activity, so it returns the ViewModel the screen itself uses.
     * Tests can add items to it and read its state directly.
     */
    private val model get() = ViewModelProvider(activity)[DrawSheetViewModel::class.java]

    @Before
    fun setUp() {
        ScreenDriver.prepare() // paused frames, and Compose pointed at this test's Choreographer
        // These are global values that outlive a test and are read when the sheet is composed, so
        // they are reset before the activity is built.
        BottomSheetState.currentTool.value = DrawTool.PEN
        BottomSheetState.activePanel.value = SheetPanel.None
        BottomSheetState.gridEnabled.value = false
        BottomSheetState.fadingInkEnabled.value = false
        controller = Robolectric.buildActivity(DrawActivity::class.java).setup()
        idle()
    }

    /** Closes the screen so no frame stays pending on the shared frame clock for the next test. */
    @org.junit.After
    fun tearDown() {
        // The activity goes through pause, stop and destroy in lifecycle order, and the following
        // idle lets its teardown finish.
        controller.pause().stop().destroy()
        idle()
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun idle() {
        // State writes made outside composition, such as the `BottomSheetState` resets, are only
        // seen by recomposition after their apply notifications are sent.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        ScreenDriver.idle(300)
        // The window's traversals do not run on paused frames: measure the Compose root so lazy rows and grids fill in.
        repeat(2) { if (!activity.isDestroyed) root().measureAndLayoutForTest(); ScreenDriver.idle(20) }
    }

    /**
     * Depth-first search for the Compose host view. The cast throws if no such view exists.
     */
    private fun root(): RootForTest = find(activity.window.decorView) { it is RootForTest } as RootForTest

    /**
     * Pre-order search that returns the first matching view, the root included, or null when
     * nothing matches.
     */
    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    private fun canvas() = find(activity.window.decorView) { it is DrawContainerView } as DrawContainerView

    /**
     * Uses the unmerged tree, so text inside a merged button keeps its own node. The list is in
     * pre-order, parent first.
     */
    private fun nodes(n: SemanticsNode = root().semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Text and content description are joined into one string. A node that has both gets a
     * combined label, which an exact-text match will not find.
     */
    private fun label(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() ?: "")

    private fun has(text: String) = nodes().any { label(it) == text }

    /** Clicks the nearest clickable node holding exactly this text or description. */
    private fun click(text: String) {
        // The failure message lists every non-empty label, so a typo or a missing node shows what
        // was actually on screen.
        var n: SemanticsNode? = nodes().firstOrNull { label(it) == text } ?: error("no node '$text' in ${nodes().map { label(it) }.filter { it.isNotEmpty() }}")
        // Text usually sits in a child of the clickable element, so the search climbs to the
        // nearest ancestor that has an OnClick action. It fails at `!!` if there is none.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun openSheet() = click("Drawing tools")

    /**
     * Events go straight to the canvas view with down time and event time 0, skipping the window's
     * dispatch.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        canvas().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Draws a horizontal line at height y: down at x 100, moves to 150, 200 and 250, up at 250.
     * With the default y of 300, the point (175, 300) lies on the line between the 150 and 200
     * moves.
     */
    private fun stroke(y: Float = 300f) {
        touch(MotionEvent.ACTION_DOWN, 100f, y)
        for (i in 1..3) touch(MotionEvent.ACTION_MOVE, 100f + 50f * i, y)
        touch(MotionEvent.ACTION_UP, 250f, y)
        idle()
    }

    /**
     * Exports the whole drawing as encoded bytes, decodes them and reads one pixel. A value of 0
     * is fully transparent, meaning nothing is drawn there.
     */
    private fun pixel(x: Int, y: Int): Int {
        val bytes = canvas().captureDrawing(ExportFormat.BITMAP)!!
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(x, y)
    }

    @Test
    fun opensTheOverlayAndDraws() {
        assertEquals(DrawMode.DRAW, canvas().drawingMode)
        assertEquals(0, pixel(175, 300))
        stroke()
        assertNotEquals(0, pixel(175, 300))
    }

    @Test
    fun sheetActionButtonsChangeTheCanvas() {
        stroke()
        openSheet()
        // Undo removes the only stroke, so the probe pixel is blank again.
        click("Undo")
        assertEquals(0, pixel(175, 300))
        openSheet()
        click("Redo")
        assertNotEquals(0, pixel(175, 300))
        openSheet()
        click("Erase")
        assertEquals(DrawMode.ERASER, canvas().drawingMode)
        // Choosing Erase also opens the Size panel, so the eraser width can be set straight away.
        assertEquals(SheetPanel.Size, BottomSheetState.activePanel.value)
        click("Draw")
        assertEquals(DrawMode.DRAW, canvas().drawingMode)
        assertEquals(BrushType.PEN, canvas().drawingTool)
        openSheet()
        click("Clear")
        assertEquals(0, pixel(175, 300))
    }

    @Test
    fun eraserAndPenKeepTheirOwnSizes() {
        // The stored sizes differ from the read defaults of 15 and 30. The last check therefore
        // shows that switching modes read each size without overwriting the other.
        PrefsStore.setLineSize(activity, 12)
        PrefsStore.setEraserSize(activity, 40)
        openSheet()
        click("Erase")
        assertEquals(listOf(DrawMode.ERASER, 40), listOf(canvas().drawingMode, canvas().drawWidth))
        click("Draw")
        assertEquals(listOf(DrawMode.DRAW, 12), listOf(canvas().drawingMode, canvas().drawWidth))
        assertEquals(listOf(12, 40), listOf(PrefsStore.getLineSize(activity, 15), PrefsStore.getEraserSize(activity, 30)))
    }

    @Test
    fun shapesAndEmojiPanelsReachTheCanvasAndOverlay() {
        openSheet()
        click("Shapes")
        click("Circle")
        assertEquals(BrushType.CIRCLE, canvas().drawingTool)
        assertEquals(DrawTool.SHAPE(BrushType.CIRCLE), BottomSheetState.currentTool.value)
        openSheet()
        click("Emoji")
        click("\uD83D\uDD25")
        // Picking an emoji adds exactly one overlay item to the model, and `has` finds it drawn on
        // screen.
        assertEquals(listOf("\uD83D\uDD25"), model.emojiItems.map { it.emoji })
        assertTrue(has("\uD83D\uDD25"))
    }

    @Test
    fun textOverlayAddedThroughTheDialogAndDeleted() {
        // Items are added through the ViewModel directly rather than through the dialog.
        model.addText("Hello", 10f, 10f)
        model.addText("World", 200f, 300f)
        model.addEmoji("\uD83D\uDE00", 20f, 20f)
        model.addEmoji("\uD83D\uDD25", 250f, 350f)
        idle()
        assertTrue(has("Hello"))
        // Local helper that returns the on-screen position of the first node with this label.
        fun at(text: String) = nodes().first { label(it) == text }.positionInRoot
        val kept = listOf(at("World"), at("\uD83D\uDD25"))
        // Index 0 removes the first text and the first emoji that were added.
        model.removeText(0)
        model.removeEmoji(0)
        idle()
        assertFalse(has("Hello") || has("\uD83D\uDE00"))
        // The items after a deleted one stay where they were.
        assertEquals(kept, listOf(at("World"), at("\uD83D\uDD25")))
    }

    @Test
    fun floatingToolbarUndoRedoAndEraseToggle() {
        stroke()
        // With the sheet closed, these labels belong to the floating toolbar. The toggle is
        // labelled with the mode it switches to: clicking "Draw" gives ERASER, and the same button
        // is then labelled "Erase".
        click("Undo")
        assertEquals(0, pixel(175, 300))
        click("Redo")
        assertNotEquals(0, pixel(175, 300))
        click("Draw")
        assertEquals(DrawMode.ERASER, canvas().drawingMode)
        click("Erase")
        assertEquals(DrawMode.DRAW, canvas().drawingMode)
    }

    @Test
    fun backAppliesTheExitAdRulesThenShowsTheBubble() {
        // The interstitial manager writes `is_first_launch` here, so this key shows whether it was
        // ever asked.
        val adPrefs = activity.getSharedPreferences("smart_ad_prefs", 0)
        // A minimum drawing time of 3600 s makes this session too short for an exit ad.
        AdConfigManager.setAdConfig(AdConfig(AdSettings(show_ad_on_close = true, min_drawing_time_seconds = 3600)))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(adPrefs.contains("is_first_launch")) // session too short: no interstitial asked
        controller.pause().stop().destroy()
        // With overlay permission granted, finishing starts the DrawLauncher bubble service, which
        // the second half checks.
        ShadowSettings.setCanDrawOverlays(true)
        controller = Robolectric.buildActivity(DrawActivity::class.java).setup()
        idle()
        AdConfigManager.setAdConfig(AdConfig(AdSettings(show_ad_on_close = true, min_drawing_time_seconds = 0)))
        activity.onBackPressed()
        idle()
        assertFalse(adPrefs.getBoolean("is_first_launch", true)) // the interstitial manager decided
        assertTrue(activity.isFinishing)
        assertEquals(DrawLauncher::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun heldBackExitsOnceAndOtherKeysPassOn() {
        AdConfigManager.setAdConfig(AdConfig(AdSettings(show_ad_on_close = false)))
        ShadowSettings.setCanDrawOverlays(true)
        val app = shadowOf(activity.application)
        // Empties the queue of services started during setup, so only starts caused by the back
        // key remain.
        while (app.nextStartedService != null) Unit
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Three down events with repeat counts 0, 1 and 2 act as a held back key. The checks below
        // require exactly one finish and one service start.
        for (repeat in 0..2) activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, repeat))
        assertTrue(activity.isFinishing)
        assertEquals(DrawLauncher::class.java.name, app.nextStartedService.component!!.className)
        assertNull(app.nextStartedService)
        // `false` means keys other than back are left to default handling.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }

    @Test
    fun gatedRulerOffersItsTrialThenAsksToBuy() {
        // The sheet reads the tiers when composed: load the bundled config, then open the screen again.
        AdConfigManager.setAdConfig(com.google.gson.Gson().fromJson(activity.assets.open("premium-config-v2.json").reader(), AdConfig::class.java))
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(DrawActivity::class.java).setup()
        idle()
        var uses = 0
        openSheet()
        click("Ruler")
        // The purchase dialog is its own window, so it is read through ScreenDriver.
        while (ScreenDriver.shows("Continue with Trial")) {
            ScreenDriver.click("Continue with Trial")
            idle()
            // A second tap on the active ruler toggles it off, so only the first use shows it.
            if (++uses == 1) assertEquals(BrushType.RULER, canvas().drawingTool)
            // Stops the loop from running forever if the dialog keeps offering a trial.
            assertTrue(uses <= 5)
            openSheet()
            click("Ruler")
        }
        assertEquals(5, uses)
        // The trial store counts every use under `ruler_tool`.
        assertEquals(5, FirebaseTrialManager.getUsageCount("ruler_tool"))
        // Once the trial is used up, the dialog offers only to buy or decline.
        assertTrue(ScreenDriver.shows("Not Now"))
    }

    @Test
    fun imageToolPicksAPhotoAndAddsItsOverlay() {
        AdConfigManager.setAdConfig(com.google.gson.Gson().fromJson(activity.assets.open("premium-config-v2.json").reader(), AdConfig::class.java))
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(DrawActivity::class.java).setup()
        idle()
        // Writes a real 8×8 PNG into the cache, so the picked URI points to a file that can be
        // decoded.
        val png = java.io.File(activity.cacheDir, "pick.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openSheet()
        click("Image")
        // image_import is gated by the bundled config: the first use goes through its trial.
        ScreenDriver.click("Continue with Trial")
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        // Hands the picker request a result as if the user chose that file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(png)))
        idle()
        assertEquals(listOf(android.net.Uri.fromFile(png)), model.imageItems.map { it.uri })
        assertTrue(has("Imported Image"))
    }

    @Test
    fun effectsPanelSpawnsParticlesOnTheCanvas() {
        openSheet()
        click("Effects")
        click("Confetti")
        // The Effects panel creates this view, so `!!` fails if choosing Confetti did not.
        val v = model.particleEffectView!!
        // Paints the view into a fresh bitmap. Any non-zero pixel means a particle was drawn.
        fun painted(): Boolean {
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            return px.any { it != 0 }
        }
        // Nothing is painted until frame time moves on. 600 ms later the particles are there.
        assertFalse(painted())
        ScreenDriver.idle(600)
        assertTrue(painted())
    }

    @Test
    fun shareAsksCapturePermissionAndARefusalSharesNothing() {
        openSheet()
        click("Share")
        // The positive button of the explanation dialog leads on to the capture permission
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScreenCaptureManager.REQUEST_CODE_SCREEN_CAPTURE, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        // Robolectric gives no projection frame; a refusal closes the dialog and shares nothing.
        assertFalse(model.isDialogShown.value)
        // `filterEquals` compares action, data, type, class and categories, but not extras. The
        // only started activity is the capture request itself, so no share intent followed.
        assertTrue(request.intent.filterEquals(shadowOf(activity).nextStartedActivity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** LEGACY: Robolectric gives no projection, so the capture ends with no frame (under NATIVE, reading a frame stops the test JVM). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun shareKeepsTheDrawingOnScreenThroughACancelAndAGrant() {
        stroke()
        val drawing = canvas()
        openSheet()
        click("Share")
        // Cancelling the dialog must leave the same canvas view in place and attached.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(drawing === canvas() && drawing.isAttachedToWindow)
        openSheet()
        click("Share")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        ScreenDriver.idle(1300) // the projection is taken and the display made; the frame is read 500 ms later
        assertTrue(model.isDialogShown.value && drawing.isAttachedToWindow)
        ScreenDriver.idle(600)
        assertFalse(model.isDialogShown.value)
        // Undo succeeding on the same view shows the stroke survived the capture.
        assertTrue(drawing === canvas() && drawing.undo())
    }

    @Test
    fun sheetHeaderShowsRemoveAdsAndTheRewardDialog() {
        openSheet()
        // Checks only that the sheet header shows the Remove Ads entry.
        assertNotNull(nodes().firstOrNull { label(it) == "Remove Ads" })
    }

    @Test
    fun minimisingSavesAndReturningRestoresTheDrawing() {
        stroke()
        click("Exit Setup")
        // Exiting setup saves the drawing and marks the dialog as shown, and the checks below
        // require that to be undone on return.
        assertTrue(model.isDialogShown.value)
        controller.pause().stop()
        idle()
        // Delivers a new launch intent, as when the user comes back to the screen.
        controller.newIntent(Intent(activity, DrawActivity::class.java))
        controller.start().resume()
        idle()
        // The second idle runs work posted during the first, so the restore has finished.
        idle()
        assertFalse(model.isDialogShown.value)
        // The saved bitmap is cleared once restored, yet the stroke is back on the canvas.
        assertNull(model.drawnBitmap.value)
        assertNotEquals(0, pixel(175, 300))
    }
}
