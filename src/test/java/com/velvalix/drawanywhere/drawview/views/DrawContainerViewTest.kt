/*
 * Tests DrawContainerView as a bare view. Touch events are dispatched to it directly, and each
 * result is read back through captureDrawing, decoded into a bitmap and checked pixel by pixel.
 * Each test gets a fresh 400 × 400 view, laid out, with a red pen of width 10 and a listener that
 * records its callbacks in calls. stroke and pinch build the gestures, while capture and inked
 * turn exported bytes into pixels that can be counted.
 */
package com.velvalix.drawanywhere.drawview.views

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import app.draw.DrawViewListener
import app.draw.OnZoomListener
import com.velvalix.drawanywhere.remote.RemoteEvent
import com.velvalix.drawanywhere.remote.RemoteEvent.EventType
import drawing.BrushType
import drawing.DrawMode
import drawing.ExportFormat
import drawing.SymmetryAxis
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class DrawContainerViewTest {
    private lateinit var view: DrawContainerView
    /**
     * Listener callbacks in the order they arrive; for example, one stroke adds "start" then
     * "end", and a pick adds "picked " plus the colour int.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        // Measured and laid out at exactly SIZE, so the view has a drawing area before the first
        // touch.
        view = DrawContainerView(RuntimeEnvironment.getApplication(), null)
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, SIZE, SIZE)
        view.onDrawViewListener = object : DrawViewListener {
            override fun onDrawStart() { calls += "start" }
            override fun onDrawEnd() { calls += "end" }
            override fun onTextRequested() { calls += "text" }
            override fun onColorPicked(color: Int) { calls += "picked $color" }
        }
        view.withDrawColor(Color.RED).withDrawWidth(10)
    }

    /**
     * Every event uses time 0 and no meta state.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** A drag from (x0, y0) to (x1, y1) in four steps. */
    private fun stroke(x0: Float = 100f, y0: Float = 200f, x1: Float = 300f, y1: Float = 200f) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        for (i in 1..3) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4)
        touch(MotionEvent.ACTION_UP, x1, y1)
    }

    private fun capture(format: ExportFormat = ExportFormat.BITMAP): Bitmap {
        // BITMAP is the default format and is decoded as shown; the non-null assertion fails the
        // test if the export returns nothing.
        val bytes = view.captureDrawing(format)!!
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Counts pixels that are not fully transparent; 0 means an empty canvas.
     */
    private fun inked(b: Bitmap): Int {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return px.count { Color.alpha(it) != 0 }
    }

    @Test
    fun penStrokeHasColourAndWidth() {
        stroke()
        val b = capture()
        assertEquals(Color.RED, b.getPixel(200, 200))
        assertEquals(Color.RED, b.getPixel(200, 204))
        assertEquals(0, b.getPixel(200, 208))
        assertEquals(listOf("start", "end"), calls)
    }

    @Test
    fun eraserClearsTheStroke() {
        stroke()
        view.withDrawingMode(DrawMode.ERASER).withDrawWidth(16)
        stroke()
        assertEquals(0, inked(capture()))
    }

    @Test
    fun undoRedoClearAndHistoryAfterUndo() {
        stroke()
        assertTrue(view.undo())
        assertEquals(0, inked(capture()))
        assertFalse(view.undo())
        assertTrue(view.redo())
        assertEquals(Color.RED, capture().getPixel(200, 200))
        // A new stroke after an undo drops the undone one for good.
        view.undo()
        stroke(100f, 100f, 300f, 100f)
        assertFalse(view.redo())
        val b = capture()
        assertEquals(0, b.getPixel(200, 200))
        assertEquals(Color.RED, b.getPixel(200, 100))
        view.clear()
        assertEquals(0, inked(capture()))
        assertFalse(view.undo())
    }

    @Test
    fun everyShapeAndBrushDraws() {
        val tools = listOf(BrushType.LINE, BrushType.RECTANGLE, BrushType.CIRCLE, BrushType.TRIANGLE, BrushType.STAR,
            BrushType.ARROW, BrushType.NEON, BrushType.GLOW, BrushType.DOTTED, BrushType.DASHED, BrushType.HIGHLIGHTER,
            BrushType.BLUR, BrushType.RULER, BrushType.FIBONACCI, BrushType.CROSSHAIR)
        val drawn = tools.map { tool ->
            view.clear()
            view.drawingTool = tool
            stroke(100f, 100f, 300f, 300f)
            capture()
        }
        drawn.forEach { assertTrue(inked(it) > 0) }
        // Every tool leaves its own picture.
        val sums = drawn.map { b -> IntArray(SIZE * SIZE).also { b.getPixels(it, 0, SIZE, 0, 0, SIZE, SIZE) }.contentHashCode() }
        assertEquals(tools.size, sums.toSet().size)
    }

    @Test
    fun brushEffects() {
        view.drawingTool = BrushType.HIGHLIGHTER
        stroke()
        assertEquals(128, Color.alpha(capture().getPixel(200, 200)))
        // The highlighter widens the stroke to 25.
        assertNotEquals(0, capture().getPixel(200, 211))
        view.clear()
        view.drawWidth = 10
        view.drawingTool = BrushType.DASHED
        stroke()
        val dashed = capture()
        // A transparent pixel somewhere on the dashed line marks a gap.
        assertTrue((100..300).any { dashed.getPixel(it, 200) == 0 })
        view.clear()
        view.drawingTool = BrushType.GLOW
        stroke()
        // The glow blurs past the stroke's edge.
        assertNotEquals(0, capture().getPixel(200, 208))
    }

    @Test
    fun laserTrailFadesAfterASecond() {
        view.drawingTool = BrushType.LASER
        stroke()
        assertTrue(inked(capture()) > 0)
        // An undone history element does not stop the trail from drawing.
        view.undo()
        assertTrue(inked(capture()) > 0)
        // Advances the looper clock by 1100 ms, past the one-second trail.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(0, inked(capture()))
    }

    @Test
    fun floodFillFillsTheClosedShapeOnly() {
        view.drawingTool = BrushType.RECTANGLE
        stroke(100f, 100f, 300f, 300f)
        view.drawColor = Color.BLUE
        view.drawingTool = BrushType.FILL
        touch(MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(MotionEvent.ACTION_UP, 200f, 200f)
        val b = capture()
        assertEquals(Color.BLUE, b.getPixel(200, 200))
        // The rectangle's red edge at x = 100 stays and bounds the fill, and (50, 50) outside it
        // stays empty.
        assertEquals(Color.RED, b.getPixel(100, 200))
        assertEquals(0, b.getPixel(50, 50))
    }

    @Test
    fun colourPickerReturnsTheColourUnderTheFinger() {
        view.drawColor = Color.GREEN
        stroke()
        view.drawColor = Color.BLACK
        view.drawingTool = BrushType.COLOR_PICKER
        touch(MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(MotionEvent.ACTION_UP, 200f, 200f)
        // The picked colour is reported, becomes the draw colour, and the tool returns to the pen.
        assertTrue(calls.contains("picked ${Color.GREEN}"))
        assertEquals(Color.GREEN, view.drawColor)
        assertEquals(BrushType.PEN, view.drawingTool)
    }

    @Test
    fun rulerSnapsNearlyLevelLines() {
        view.drawingTool = BrushType.RULER
        // The 20 px drop over 200 px is snapped level at y = 200, so (290, 219), near the raw end
        // of the drag, stays empty.
        stroke(100f, 200f, 300f, 220f)
        val b = capture()
        assertEquals(Color.RED, b.getPixel(290, 200))
        assertEquals(0, b.getPixel(290, 219))
    }

    @Test
    fun gridLinesEvery100px() {
        view.showGrid = true
        val b = capture()
        // x = 100 lies on a grid line and (50, 50) between lines. With the red pen, the line
        // colour is light grey.
        assertEquals(0xFFCCCCCC.toInt(), b.getPixel(100, 50))
        assertEquals(0, b.getPixel(50, 50))
        // A bright pen colour gets dark grid lines.
        view.drawColor = Color.WHITE
        assertEquals(0xFF444444.toInt(), capture().getPixel(100, 50))
    }

    @Test
    fun backgroundColourIsDrawnUnderTheStrokes() {
        view.backgroundDrawColor = Color.WHITE
        stroke()
        val b = capture()
        assertEquals(Color.WHITE, b.getPixel(50, 50))
        assertEquals(Color.RED, b.getPixel(200, 200))
        assertEquals(Color.WHITE, view.backgroundDrawColor)
    }

    /**
     * Mirrors are taken about the centre of the 400 px view, so x becomes 400 - x. For example,
     * (42, 42) on the stroke from (20, 20) to (45, 45) maps to (358, 42) for VERTICAL.
     */
    @Test
    fun symmetryMirrorsOnEachAxis() {
        val mirrors = mapOf(
            SymmetryAxis.VERTICAL to listOf(358 to 42),
            SymmetryAxis.HORIZONTAL to listOf(42 to 358),
            SymmetryAxis.BOTH to listOf(358 to 42, 42 to 358, 358 to 358)
        )
        view.symmetryEnabled = true
        for ((axis, points) in mirrors) {
            view.clear()
            view.symmetryAxis = axis
            // The last segment comes only from ACTION_UP.
            touch(MotionEvent.ACTION_DOWN, 20f, 20f)
            touch(MotionEvent.ACTION_MOVE, 30f, 30f)
            touch(MotionEvent.ACTION_UP, 45f, 45f)
            val b = capture()
            for ((x, y) in points) assertEquals("$axis $x,$y", Color.RED, b.getPixel(x, y))
        }
        // Nothing is drawn near the centre on any axis.
        assertEquals(0, capture().getPixel(200, 200))
    }

    @Test
    fun fadingInkRemovesStrokesOldestFirst() {
        // The ink lasts 1000 ms, and the test waits in real time. At about 1200 ms, the first
        // stroke (started at 0) is gone and the second (started at about 600) is half faded. By
        // about 1800 ms, both are gone.
        view.withFadingInk(true, 1000)
        stroke(100f, 100f, 300f, 100f)
        Thread.sleep(600)
        stroke(100f, 300f, 300f, 300f)
        Thread.sleep(600)
        var b = capture()
        assertEquals(0, b.getPixel(200, 100))
        assertTrue(Color.alpha(b.getPixel(200, 300)) in 1..254)
        Thread.sleep(600)
        b = capture()
        assertEquals(0, inked(b))
        // Turns fading off again so the setting does not outlast the test.
        view.withFadingInk(false)
    }

    @Test
    fun textRequestCarriesTheTouchPoint() {
        // A tap in text mode requests text and keeps the touch point for placing it.
        view.drawingMode = DrawMode.TEXT
        touch(MotionEvent.ACTION_DOWN, 60f, 80f)
        touch(MotionEvent.ACTION_UP, 60f, 80f)
        assertTrue(calls.contains("text"))
        assertEquals(60f, view.lastTouchX)
        assertEquals(80f, view.lastTouchY)
    }

    @Test
    fun pinchZoomsCancelsTheStrokeAndResets() {
        val zooms = mutableListOf<Float>()
        view.onZoomListener = object : OnZoomListener {
            override fun onZoomChanged(scale: Float, offsetX: Float, offsetY: Float) { zooms += scale }
        }
        // The fingers move from 200 px apart to 320 px apart, so the scale should reach about 1.6.
        // The second finger cancels the stroke, leaving no ink.
        pinch(floatArrayOf(100f, 300f), floatArrayOf(40f, 360f))
        assertTrue(view.zoomScale > 1.2f)
        assertTrue(zooms.isNotEmpty())
        assertEquals(0, inked(capture()))
        view.resetZoom()
        assertEquals(1f, view.zoomScale)
        assertEquals(0f, view.zoomFocusX)
    }

    /**
     * Two finger pointers, ids 0 and 1, stay at y = 200 and use the x of their index in xs.
     * Pointer 1 goes down at 10 ms, the fingers make five moves 20 ms apart, pointer 1 lifts at
     * 200 ms and the last finger lifts at 210 ms.
     */
    private fun pinch(from: FloatArray, to: FloatArray) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun ev(action: Int, count: Int, xs: FloatArray, t: Long) = view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, count, props,
            Array(count) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 200f; pressure = 1f; size = 1f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        ev(MotionEvent.ACTION_DOWN, 1, from, 0)
        ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from, 10)
        for (i in 1..5) ev(MotionEvent.ACTION_MOVE, 2, floatArrayOf(from[0] + (to[0] - from[0]) * i / 5, from[1] + (to[1] - from[1]) * i / 5), 10L + 20 * i)
        ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to, 200)
        ev(MotionEvent.ACTION_UP, 1, to, 210)
    }

    @Test
    fun captureAsPngAndJpeg() {
        stroke()
        val png = view.captureDrawing(ExportFormat.BITMAP)!!
        // The export starts with the PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        val jpeg = view.captureDrawing(ExportFormat.JPEG)!!
        // The JPEG export starts with the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        // JPEG is lossy, so red is checked within a range instead of exactly.
        val p = capture(ExportFormat.JPEG).getPixel(200, 200)
        assertTrue(Color.red(p) > 200 && Color.green(p) < 60)
    }

    @Test
    fun eachStrokeGoesOutAsRemoteEvents() {
        val events = mutableListOf<RemoteEvent>()
        view.setOnPathEventListener { events += it }
        stroke()
        // One PathStart, one PathMove per move event and one PathEnd at the lift point.
        assertEquals(listOf(EventType.PathStart, EventType.PathMove, EventType.PathMove, EventType.PathMove, EventType.PathEnd), events.map { it.type })
        // The timestamp is copied from the event itself because it depends on when the test runs.
        assertEquals(RemoteEvent(EventType.PathEnd, 300f, 200f, Color.RED, 10f, "PEN", timestamp = events.last().timestamp), events.last())
        view.drawingMode = DrawMode.ERASER
        stroke()
        assertEquals("ERASER", events.last().brushType)
    }

    /**
     * Width and height of the view, and therefore of every captured bitmap.
     */
    private companion object { const val SIZE = 400 }
}
