/*
 * Renders the drawing history held by a HistoryManager onto this view, with an optional grid, an
 * optional zoom transform and a briefly shown preview path. The host must call setTools before any
 * history is drawn, and may call setZoomHandler. In fading mode, recordStrokeTime stamps history
 * indices and fadeRunnable redraws every 30 ms. onDraw then dims each stamped stroke over the
 * second half of fadeDurationMs and removes it from history once it expires, shifting the later
 * timestamps and pendingStrokeIndex to match. Both handlers post to the main looper, so this state
 * is only touched on the UI thread.
 */
package app.draw

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.drawing.ShapeRenderer
import app.drawing.ZoomController
import fill.FloodFill
import drawing.BrushType
import drawing.DrawMode
import app.paint.HistoryManager
import app.paint.PaintConfig

class DrawCanvasView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var showGrid = false
    /**
     * Its colour is not fixed here: drawGrid calls updateGridColor before every grid pass.
     */
    private val gridPaint = Paint().apply { strokeWidth = 2f; alpha = 100; style = Paint.Style.STROKE }

    // Fading/recycling ink fields
    private var fadingEnabled = false
    /**
     * A stroke stays fully opaque for the first half of this time, fades linearly in the second
     * half, and is then removed from history.
     */
    private var fadeDurationMs: Long = 2500
    /**
     * Keyed by history index, so the keys must be shifted down whenever an earlier stroke is
     * removed from history.
     */
    private val strokeTimestamps = mutableMapOf<Int, Long>()
    private val fadeHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private var currentPath = android.graphics.Path()
    private val strokePaint = Paint().apply {
        strokeWidth = 10f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        alpha = 200
        maskFilter = android.graphics.BlurMaskFilter(8f, android.graphics.BlurMaskFilter.Blur.NORMAL)
    }
    private val clearHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Fires one second after the last setCurrentPath call and empties the preview.
     */
    private val clearRunnable = Runnable {
        currentPath.reset()
        invalidate()
    }

    /** Call this when a stroke is added to history to mark the time for fading */
    fun recordStrokeTime(index: Int) {
        // A stroke added while fading is off gets no timestamp, so it never fades, even if fading
        // is enabled later.
        if (fadingEnabled) strokeTimestamps[index] = System.currentTimeMillis()
    }

    /** Draw a temporary path briefly (used for instant feedback) */
    fun setCurrentPath(path: android.graphics.Path) {
        // The caller's Path object itself is kept, so clearRunnable later resets that same object.
        currentPath = path
        // Before setTools, the preview keeps the previous colour and width, or the defaults above.
        if (::paintManager.isInitialized) {
            strokePaint.color = paintManager.getColor()
            strokePaint.strokeWidth = paintManager.getStrokeWidth().toFloat()
        }
        // Dropping the pending clear first restarts the timer, so each new path stays visible a
        // full 1000 ms.
        clearHandler.removeCallbacks(clearRunnable)
        clearHandler.postDelayed(clearRunnable, 1000)
        invalidate()
    }

    /**
     * Drops the preview and every fade timestamp but leaves the history untouched, so the strokes
     * remain and no longer fade.
     */
    fun clear() {
        currentPath.reset()
        strokeTimestamps.clear()
        clearHandler.removeCallbacks(clearRunnable)
        invalidate()
    }

    fun setShowGrid(show: Boolean) { showGrid = show; invalidate() }

    /**
     * Lines start at the origin, 100 units apart; for example, a width of 350 gives vertical lines
     * at 0, 100, 200 and 300.
     */
    fun drawGrid(canvas: Canvas) {
        updateGridColor()
        val w = width.toFloat();
        val h = height.toFloat();
        val step = 100f
        var x = 0f
        while (x < w) {
            canvas.drawLine(x, 0f, x, h, gridPaint)
            x += step
        }
        var y = 0f
        while (y < h) {
            canvas.drawLine(0f, y, w, y, gridPaint)
            y += step
        }
    }

    /**
     * -1 means no pending stroke; onDraw moves this down when a stroke at or before it fades out.
     */
    fun getPendingStrokeIndex(): Int = pendingStrokeIndex;

    fun setPendingStrokeIndex(index: Int) { pendingStrokeIndex = index }

    private lateinit var historyManager: HistoryManager
    private lateinit var paintManager: PaintConfig
    private lateinit var shapeDrawer: ShapeRenderer
    private lateinit var floodFill: FloodFill
    /**
     * When null, onDraw draws without any transform.
     */
    private var zoomHandler: ZoomController? = null
    private var pendingStrokeIndex = -1

    fun setTools(history: HistoryManager, paint: PaintConfig, shapes: ShapeRenderer, floodFill: FloodFill) { this.historyManager = history; this.paintManager = paint; this.shapeDrawer = shapes; this.floodFill = floodFill }

    /**
     * Enabling starts the 30 ms redraw loop at once. Disabling stops it and forgets all
     * timestamps, so existing strokes stay permanently.
     */
    fun setFading(enabled: Boolean, durationMs: Long) {
        fadingEnabled = enabled
        fadeDurationMs = durationMs
        if (enabled) {
            fadeHandler.post(fadeRunnable)
        } else {
            fadeHandler.removeCallbacks(fadeRunnable)
            strokeTimestamps.clear()
        }
        invalidate()
    }

    /**
     * Reposts itself every 30 ms only while fadingEnabled is true, so the loop ends on its own
     * after fading is switched off.
     */
    private val fadeRunnable: Runnable = object : Runnable {
        override fun run() {
            if (fadingEnabled) {
                invalidate()
                fadeHandler.postDelayed(this, 30)
            }
        }
    }

    /**
     * Update grid line color based on the paint color for better contrast.
     */
    fun updateGridColor() {
        // Before setTools the grid keeps its current colour. The pen colour's weighted brightness
        // (0-255) above 128 picks dark grid lines, otherwise light ones.
        if (!::paintManager.isInitialized) return
        val color = paintManager.getColor()
        // For example, pure yellow (255, 255, 0) gives 76.2 + 149.7 = 225.9, which picks the dark
        // grid.
        val brightness = (android.graphics.Color.red(color) * 0.299 + android.graphics.Color.green(color) * 0.587 + android.graphics.Color.blue(color) * 0.114)
        gridPaint.color = if (brightness > 128) 0xFF444444.toInt() else 0xFFCCCCCC.toInt()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops both pending loops so they do not keep running or invalidating after the view
        // leaves the window.
        fadeHandler.removeCallbacks(fadeRunnable)
        clearHandler.removeCallbacks(clearRunnable)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Applied before anything is drawn, so the grid, the history and the preview all share the
        // zoom; restoreZoom at the end undoes it.
        zoomHandler?.applyZoom(canvas)

        if (showGrid) drawGrid(canvas)

        // Remove strokes whose fade time has passed
        if (fadingEnabled && ::historyManager.isInitialized) {
            val now = System.currentTimeMillis()
            // Timestamps whose index is no longer inside the history are not selected, so they
            // stay in the map.
            val expired = strokeTimestamps.filter { (idx, t) -> now - t > fadeDurationMs && idx < historyManager.size() }
            // Remove expired strokes (highest index first) and update pendingStrokeIndex appropriately
            for (idx in expired.keys.sortedDescending()) {
                try {
                    strokeTimestamps.remove(idx)
                    if (idx >= 0 && idx < historyManager.size()) historyManager.removeAt(idx)
                    // The strokes after the removed one move down one index, so do their times.
                    val later = strokeTimestamps.filterKeys { it > idx }
                    later.keys.forEach { strokeTimestamps.remove(it) }
                    // For example, removing index 2 from {2: a, 3: b, 5: c} leaves {2: b, 4: c}.
                    later.forEach { (k, t) -> strokeTimestamps[k - 1] = t }
                    // Adjust pendingStrokeIndex if it refers to the removed or a higher index
                    if (pendingStrokeIndex >= idx && pendingStrokeIndex >= 0) {
                        pendingStrokeIndex -= 1
                        if (pendingStrokeIndex < 0) pendingStrokeIndex = -1
                    }
                } catch (e: Exception) {
                    // A failed removal is logged and the loop goes on with the next index.
                    android.util.Log.e("DrawCanvasView", "Error removing expired fading ink", e)
                }
            }
         }

        if (::historyManager.isInitialized) {
            for (i in historyManager.getElements().indices) {
                // Elements after lastIndex are not drawn.
                if (i > historyManager.lastIndex()) break
                val el = historyManager.getElements()[i]

                // Compute alpha for fading if applicable
                var finalAlpha: Int = 255
                if (fadingEnabled && strokeTimestamps.containsKey(i)) {
                    // The fallback to the current time would give an age of 0, which means full
                    // opacity.
                    val t = strokeTimestamps[i] ?: System.currentTimeMillis()
                    val age = System.currentTimeMillis() - t
                    finalAlpha = when {
                        age >= fadeDurationMs -> 0
                        // With a duration of 2500 and an age of 1875: 1 − (1875 − 1250) / 1250 =
                        // 0.5, so alpha is 127.
                        age >= fadeDurationMs * 0.5 -> (((1.0 - (age - fadeDurationMs * 0.5) / (fadeDurationMs * 0.5)) * 255).toInt()).coerceIn(0, 255)
                        else -> 255
                    }
                }
                // The element's own Paint is changed temporarily and restored after drawing, so
                // the stored element keeps its alpha.
                val originalAlpha = el.getPaint().alpha
                if (finalAlpha < 255) el.getPaint().alpha = finalAlpha

                when (el.getDrawMode()) {
                    DrawMode.DRAW -> {
                        when (el.getBrushType()) {
                            // These brushes differ only in their Paint, so all of them just draw
                            // the element's paths.
                            BrushType.PEN, BrushType.HIGHLIGHTER, BrushType.DOTTED, BrushType.DASHED, BrushType.NEON, BrushType.GLOW -> {
                                if (el.getPaths() != null && el.getPaths()!!.isNotEmpty()) for (p in el.getPaths()!!) canvas.drawPath(p, el.getPaint())
                            }
                            BrushType.LINE -> canvas.drawLine(el.getStartX(), el.getStartY(), el.getEndX(), el.getEndY(), el.getPaint())
                            BrushType.RECTANGLE -> canvas.drawRect(el.getStartX(), el.getStartY(), el.getEndX(), el.getEndY(), el.getPaint())
                            // The start point is the centre, and the radius is only the horizontal
                            // distance to the end point.
                            BrushType.CIRCLE -> { val r = Math.abs(el.getEndX() - el.getStartX()); canvas.drawCircle(el.getStartX(), el.getStartY(), r, el.getPaint()) }
                            // The bitmap's top-left corner is placed at the start point.
                            BrushType.FILL, BrushType.BLUR -> if (el.getBitmap() != null) canvas.drawBitmap(el.getBitmap()!!, el.getStartX(), el.getStartY(), el.getPaint())
                            BrushType.TRIANGLE -> shapeDrawer.drawTriangle(canvas, el)
                            BrushType.STAR -> shapeDrawer.drawStar(canvas, el)
                            BrushType.ARROW -> shapeDrawer.drawArrow(canvas, el)
                            BrushType.CROSSHAIR -> shapeDrawer.drawCrosshair(canvas, el)
                            BrushType.RULER -> { canvas.drawLine(el.getStartX(), el.getStartY(), el.getEndX(), el.getEndY(), el.getPaint()); shapeDrawer.drawMeasurement(canvas, el.getStartX(), el.getStartY(), el.getEndX(), el.getEndY(), el.getPaint()) }
                            BrushType.FIBONACCI -> shapeDrawer.drawPercentGuides(canvas, el)
                            else -> {}
                        }
                    }
                    // Text is drawn with its baseline at the end point, not the start point.
                    DrawMode.TEXT -> { val txt = el.getText(); if (txt != null && txt.length > 0) canvas.drawText(txt, el.getEndX(), el.getEndY(), el.getPaint()) }
                    DrawMode.ERASER -> { if (el.getPaths() != null && el.getPaths()!!.isNotEmpty()) for (p in el.getPaths()!!) canvas.drawPath(p, el.getPaint()) }
                    else -> {}
                }

                // restore paint alpha
                el.getPaint().alpha = originalAlpha
            }
        }
        // Drawn last, so the preview sits above all history elements.
        if (!currentPath.isEmpty) canvas.drawPath(currentPath, strokePaint)
        zoomHandler?.restoreZoom(canvas)
    }

    fun setZoomHandler(zoom: ZoomController) { this.zoomHandler = zoom }
}
