/*
 * Turns single-finger touches into drawing elements appended to a history list, and passes every
 * event to a zoom controller for pinch and pan. attachManagers must run before the first touch,
 * because the ACTION_DOWN branch uses the history and paint configuration without checking them. A
 * gesture creates one element on ACTION_DOWN, extends the element returned by
 * historyManager.current() on ACTION_MOVE, and finishes it on ACTION_UP. On ACTION_UP the
 * color-picker, fill and blur brushes also work on a bitmap drawn from the parent view. Redraws go
 * through the invalidation callback, and each touch point is also sent to onPathEvent as a
 * RemoteEvent.
 */
package app.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import fill.FloodFill
import app.drawing.ShapeRenderer
import app.drawing.ZoomController
import app.paint.HistoryManager
import app.paint.PaintConfig
import com.velvalix.drawanywhere.remote.RemoteEvent
import com.velvalix.drawanywhere.remote.RemoteEvent.EventType
import drawing.DrawingElement
import drawing.BrushType
import drawing.DrawMode
import drawing.SymmetryAxis

/**
 * Registers itself as its own OnTouchListener, so touches reach onTouch with the view's local
 * coordinates.
 */
class DrawInteractionView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle), View.OnTouchListener {

    /**
     * Set only in attachManagers; onTouch checks isInitialized before its zoom and cancel steps,
     * but its drawing branches do not.
     */
    private lateinit var historyManager: HistoryManager
    private lateinit var paintManager: PaintConfig
    /**
     * Readable from outside but replaced only by attachManagers, which builds a new controller on
     * each call.
     */
    lateinit var zoomHandler: ZoomController
        private set

    private var drawViewListener: DrawViewListener? = null

    private var zoomListener: OnZoomListener? = null

    /**
     * Used instead of invalidate() for every redraw request in this class, so nothing redraws
     * until a caller sets it.
     */
    private var invalidationCallback: (() -> Unit)? = null
    private var laserCallback: ((Path) -> Unit)? = null
    /**
     * Receives the history index of each new stroke, and only while fading ink is on.
     */
    private var timestampCallback: ((Int) -> Unit)? = null

    /**
     * History index of the stroke started by the current ACTION_DOWN, or -1 when there is none; a
     * pinch uses it to remove that stroke.
     */
    private var activeStrokeIndex: Int = -1
    /**
     * Once set by a second pointer or a pinch, it stays set for the rest of the gesture, even
     * after the extra finger lifts.
     */
    private var ignoreTouch = false
    private var hasMoved = false
    /**
     * Updated only on ACTION_UP with the TEXT brush or TEXT mode, just before onTextRequested, so
     * the listener can read where the text goes.
     */
    var lastTouchX = 0f
        private set
    var lastTouchY = 0f
        private set

    /**
     * One instance is reused by every laser gesture and reset on each ACTION_DOWN, so the laser
     * callback receives the same, growing Path object each time.
     */
    private val laserPath = Path()

    init {
        setOnTouchListener(this)
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The zoom controller's change lambda calls notifyZoomChanged, so each pan or scale change
     * triggers a redraw and a report to the zoom listener.
     */
    fun attachManagers(history: HistoryManager, paint: PaintConfig) {
        historyManager = history
        paintManager = paint
        zoomHandler = ZoomController(context) {
            notifyZoomChanged()
        }
    }

    /**
     * Before attachManagers runs, these three getters return the identity transform: pan 0, 0 and
     * scale 1.
     */
    val zoomFocusX: Float get() = if (::zoomHandler.isInitialized) zoomHandler.getPanX() else 0f
    val zoomFocusY: Float get() = if (::zoomHandler.isInitialized) zoomHandler.getPanY() else 0f
    val zoomScale: Float get() = if (::zoomHandler.isInitialized) zoomHandler.getScale() else 1f

    /**
     * Requests the redraw before it reports the new scale and pan values to the zoom listener.
     */
    private fun notifyZoomChanged() {
        invalidationCallback?.invoke()
        zoomListener?.onZoomChanged(zoomHandler.getScale(), zoomHandler.getPanX(), zoomHandler.getPanY())
    }

    var symmetryEnabled = false
    var symmetryAxis: SymmetryAxis = SymmetryAxis.NONE
    private var fadingInk = false

    var onPathEvent: ((RemoteEvent) -> Unit)? = null

    /**
     * Copies the current paint settings into each event. DrawMode.ERASER reports "ERASER" whatever
     * the pen type; otherwise it reports the pen type's name, or "PEN" when the pen type is null.
     */
    fun emitPathEvent(type: EventType, x: Float, y: Float) {
        onPathEvent?.invoke(
            RemoteEvent(
                type = type,
                x = x,
                y = y,
                color = paintManager.getColor(),
                strokeWidth = paintManager.getStrokeWidth().toFloat(),
                brushType = if (paintManager.getDrawMode() == DrawMode.ERASER) "ERASER" else paintManager.getPenType()?.name ?: "PEN"
            )
        )
    }

    /**
     * The zoom controller sees every event first, including those dropped below. A second pointer
     * or an active pinch cancels the stroke begun on ACTION_DOWN, and all further events are
     * swallowed until ACTION_UP or ACTION_CANCEL. Always returning true keeps the rest of the
     * gesture coming to this listener.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (::zoomHandler.isInitialized) zoomHandler.onTouchEvent(motionEvent)
        // Çoklu dokunuşta veya zoom sırasında bekleyen çizgi geri alınır.
        if (motionEvent.pointerCount > 1 || (::zoomHandler.isInitialized && zoomHandler.isScaling())) {
            // Any later event in this gesture returns early at the ignoreTouch check below, so the
            // stroke never receives a move or up event.
            ignoreTouch = true
            // The bounds check avoids removing an index that the history no longer holds, and
            // removal errors are logged, not thrown.
            if (::historyManager.isInitialized && activeStrokeIndex >= 0 && activeStrokeIndex < historyManager.size()) {
                try { historyManager.removeAt(activeStrokeIndex) } catch (e: Exception) { Log.e("DrawInteractionView", "Error removing pending stroke", e) }
                activeStrokeIndex = -1
                invalidationCallback?.invoke()
            }
            return true
        }
        if (ignoreTouch) {
            // ACTION_UP or ACTION_CANCEL ends the ignored gesture. ACTION_POINTER_UP does not.
            if (motionEvent.actionMasked == MotionEvent.ACTION_UP || motionEvent.actionMasked == MotionEvent.ACTION_CANCEL) ignoreTouch = false
            return true
        }

        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                drawViewListener?.onDrawStart()
                emitPathEvent(EventType.PathStart, motionEvent.x, motionEvent.y)
                // Start and end both begin at the touch point, so a tap with no movement yields a
                // zero-length element.
                val de = DrawingElement.create()
                    .withPaint(paintManager.buildPaint())
                    .withStartX(motionEvent.x)
                    .withStartY(motionEvent.y)
                    .withEndX(motionEvent.x)
                    .withEndY(motionEvent.y)
                    .withMode(paintManager.getDrawMode())
                    .withBrush(paintManager.getPenType())
                // The index comes from lastIndex() after add, on the assumption that the new
                // element is last; later steps reach it through current().
                historyManager.add(de)
                if (fadingInk) timestampCallback?.invoke(historyManager.lastIndex())
                activeStrokeIndex = historyManager.lastIndex()
                hasMoved = false

                // A laser stroke still gets a history element, but no path list, and its trail
                // goes only to the laser callback.
                if (paintManager.getPenType() == BrushType.LASER) {
                    laserPath.reset()
                    laserPath.moveTo(motionEvent.x, motionEvent.y)
                    laserCallback?.invoke(laserPath)
                    invalidationCallback?.invoke()
                    return true
                }

                // The same seven-way test appears again in the move and up branches; these brushes
                // and the eraser draw freehand paths, and the other brushes rely on start and end
                // points only.
                if (paintManager.getPenType() == BrushType.PEN ||
                    paintManager.getPenType() == BrushType.HIGHLIGHTER ||
                    paintManager.getPenType() == BrushType.DOTTED ||
                    paintManager.getPenType() == BrushType.DASHED ||
                    paintManager.getPenType() == BrushType.NEON ||
                    paintManager.getPenType() == BrushType.GLOW ||
                    paintManager.getDrawMode() == DrawMode.ERASER) {
                    val mirrorPaths = mutableListOf<Path>()
                    val mirrorMainPath = Path()
                    // The zero-length lineTo gives the path a segment from the start, so it has
                    // content even if no ACTION_MOVE follows.
                    mirrorMainPath.moveTo(motionEvent.x, motionEvent.y)
                    mirrorMainPath.lineTo(motionEvent.x, motionEvent.y)
                    mirrorPaths.add(mirrorMainPath)
                    // Path order is fixed: main, vertical mirror, horizontal mirror, then
                    // both-axis mirror. With width 1000, height 2000 and a touch at (100, 300) on
                    // BOTH, the paths start at (100,300), (900,300), (100,1700) and (900,1700).
                    if (symmetryEnabled) {
                        if (symmetryAxis == SymmetryAxis.VERTICAL || symmetryAxis == SymmetryAxis.BOTH) {
                            val mp = Path()
                            mp.moveTo(width - motionEvent.x, motionEvent.y)
                            mp.lineTo(width - motionEvent.x, motionEvent.y)
                            mirrorPaths.add(mp)
                        }
                        if (symmetryAxis == SymmetryAxis.HORIZONTAL || symmetryAxis == SymmetryAxis.BOTH) {
                            val mp = Path()
                            mp.moveTo(motionEvent.x, height - motionEvent.y)
                            mp.lineTo(motionEvent.x, height - motionEvent.y)
                            mirrorPaths.add(mp)
                        }
                        if (symmetryAxis == SymmetryAxis.BOTH) {
                            val mp = Path()
                            mp.moveTo(width - motionEvent.x, height - motionEvent.y)
                            mp.lineTo(width - motionEvent.x, height - motionEvent.y)
                            mirrorPaths.add(mp)
                        }
                    }
                    historyManager.current()?.withPaths(mirrorPaths)
                }
                // Haptic errors are swallowed so feedback can never interrupt drawing.
                try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (e: Exception) {}
            }
            MotionEvent.ACTION_MOVE -> {
                hasMoved = true
                emitPathEvent(EventType.PathMove, motionEvent.x, motionEvent.y)
                val currentDe = historyManager.current()
                if (currentDe != null) {
                    // The end point follows the finger for every brush type, so shape brushes
                    // always have an up-to-date second corner.
                    currentDe.withEndX(motionEvent.x).withEndY(motionEvent.y)
                    // For the ruler, the raw end point is replaced by the result of snapEndPoint,
                    // computed from the fixed start point and the finger position.
                    if (paintManager.getPenType() == BrushType.RULER) {
                        val snap = ShapeRenderer().snapEndPoint(
                            currentDe.getStartX(), currentDe.getStartY(), motionEvent.x, motionEvent.y
                        )
                        currentDe.withEndX(snap.x).withEndY(snap.y)
                        invalidationCallback?.invoke()
                    }

                    if (paintManager.getPenType() == BrushType.LASER) {
                        laserPath.lineTo(motionEvent.x, motionEvent.y)
                        laserCallback?.invoke(laserPath)
                        invalidationCallback?.invoke()
                        // Returns early, since the redraw was already requested just above.
                        return true
                    }

                    if (paintManager.getPenType() == BrushType.PEN ||
                        paintManager.getPenType() == BrushType.HIGHLIGHTER ||
                        paintManager.getPenType() == BrushType.DOTTED ||
                        paintManager.getPenType() == BrushType.DASHED ||
                        paintManager.getPenType() == BrushType.NEON ||
                        paintManager.getPenType() == BrushType.GLOW ||
                        paintManager.getDrawMode() == DrawMode.ERASER) {
                        // The index walks the paths in the same order as ACTION_DOWN built them.
                        // With VERTICAL alone, index 1 is the vertical mirror; with HORIZONTAL
                        // alone, index 1 is the horizontal mirror.
                        val pathsArr = currentDe.getPaths()
                        if (pathsArr != null && pathsArr.isNotEmpty()) {
                            var idx = 0
                            if (pathsArr.size > idx) {
                                pathsArr[idx].lineTo(motionEvent.x, motionEvent.y)
                                idx++
                            }
                            if (symmetryEnabled) {
                                // Each step also checks idx against the list size, so a list
                                // shorter than the current axis setting skips the missing mirrors.
                                if ((symmetryAxis == SymmetryAxis.VERTICAL || symmetryAxis == SymmetryAxis.BOTH) && idx < pathsArr.size) {
                                    pathsArr[idx].lineTo(width - motionEvent.x, motionEvent.y)
                                    idx++
                                }
                                if ((symmetryAxis == SymmetryAxis.HORIZONTAL || symmetryAxis == SymmetryAxis.BOTH) && idx < pathsArr.size) {
                                    pathsArr[idx].lineTo(motionEvent.x, height - motionEvent.y)
                                    idx++
                                }
                                if (symmetryAxis == SymmetryAxis.BOTH && idx < pathsArr.size) {
                                    pathsArr[idx].lineTo(width - motionEvent.x, height - motionEvent.y)
                                }
                            }
                        }
                    }
                }
                // Runs for every move outside the laser branch, even when the history has no
                // current element.
                invalidationCallback?.invoke()
            }
            MotionEvent.ACTION_UP -> {
                emitPathEvent(EventType.PathEnd, motionEvent.x, motionEvent.y)
                val finalDe = historyManager.current()
                if (finalDe != null) {
                    // The final end point is taken again from the up event, in case it differs
                    // from the last move position.
                    finalDe.withEndX(motionEvent.x).withEndY(motionEvent.y)
                    if (paintManager.getPenType() == BrushType.RULER) {
                        val snap = ShapeRenderer().snapEndPoint(
                            finalDe.getStartX(), finalDe.getStartY(), motionEvent.x, motionEvent.y
                        )
                        finalDe.withEndX(snap.x).withEndY(snap.y)
                    }
                    if (paintManager.getPenType() == BrushType.PEN ||
                        paintManager.getPenType() == BrushType.HIGHLIGHTER ||
                        paintManager.getPenType() == BrushType.DOTTED ||
                        paintManager.getPenType() == BrushType.DASHED ||
                        paintManager.getPenType() == BrushType.NEON ||
                        paintManager.getPenType() == BrushType.GLOW ||
                        paintManager.getDrawMode() == DrawMode.ERASER) {
                        val pathsArr = finalDe.getPaths()
                        if (pathsArr != null && pathsArr.isNotEmpty()) {
                            var idx = 0
                            // Extends each path to the lift point, using the same path order as
                            // ACTION_DOWN.
                            pathsArr[idx].lineTo(motionEvent.x, motionEvent.y)
                            idx++
                            if (symmetryEnabled && idx < pathsArr.size) {
                                if (symmetryAxis == SymmetryAxis.VERTICAL || symmetryAxis == SymmetryAxis.BOTH) {
                                    pathsArr[idx].lineTo(width - motionEvent.x, motionEvent.y)
                                    idx++
                                }
                                if (symmetryAxis == SymmetryAxis.HORIZONTAL || symmetryAxis == SymmetryAxis.BOTH) {
                                    pathsArr[idx].lineTo(motionEvent.x, height - motionEvent.y)
                                    idx++
                                }
                                if (symmetryAxis == SymmetryAxis.BOTH && idx < pathsArr.size) {
                                    pathsArr[idx].lineTo(width - motionEvent.x, height - motionEvent.y)
                                }
                            }
                        }
                    }
                    // The TEXT brush and DrawMode.TEXT record the touch point for the listener.
                    if (paintManager.getPenType() == BrushType.TEXT || paintManager.getDrawMode() == DrawMode.TEXT) {
                        lastTouchX = motionEvent.x
                        lastTouchY = motionEvent.y
                        drawViewListener?.onTextRequested()
                    }
                    // onDrawEnd and this redraw fire only when the history has a current element.
                    drawViewListener?.onDrawEnd()
                    invalidationCallback?.invoke()
                }

                // The parent view is drawn into a bitmap the size of this view, and the pixel
                // under the finger is read from it. getPixel throws for coordinates outside the
                // bitmap, and the catch absorbs that along with any other error.
                if (paintManager.getPenType() == BrushType.COLOR_PICKER) {
                    try {
                        val snapBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val snapCanvas = Canvas(snapBitmap)
                        (parent as? View)?.draw(snapCanvas)
                        val c = snapBitmap.getPixel(motionEvent.x.toInt(), motionEvent.y.toInt())
                        paintManager.setColor(c)
                        // Switching back to PEN makes the next touch draw with the picked color
                        // instead of picking again; it also means the FILL check below sees PEN.
                        paintManager.setPenType(BrushType.PEN)
                        drawViewListener?.onColorPicked(c)
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // The fill reads a fresh copy of the parent view and only fills when the tapped
                // color differs from the paint color. With the same color, a fill would change
                // nothing visible, so no element is added.
                if (paintManager.getPenType() == BrushType.FILL) {
                    try {
                        val snapBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val snapCanvas = Canvas(snapBitmap)
                        (parent as? View)?.draw(snapCanvas)
                        val startX = motionEvent.x.toInt()
                        val startY = motionEvent.y.toInt()
                        val targetColor = snapBitmap.getPixel(startX, startY)
                        if (targetColor != paintManager.getColor()) {
                            val filledBitmap = FloodFill(context).fill(
                                snapBitmap, startX, startY, targetColor, paintManager.getColor()
                            )
                            // The filled bitmap becomes a separate history element on top of the
                            // stroke element that ACTION_DOWN already added; no start point is set
                            // on it.
                            val fillDe = DrawingElement.create()
                                .withPaint(paintManager.buildPaint())
                                .withBitmap(filledBitmap)
                                .withMode(paintManager.getDrawMode())
                                .withBrush(paintManager.getPenType())
                            historyManager.add(fillDe)
                            invalidationCallback?.invoke()
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }

                // Turns the drag into a circle whose diameter runs from the start to the end
                // point. Start (100,100) and end (400,500) give centre (250,300) and radius
                // hypot(300,400)/2 = 250. On a 1080×1920 view, the bounds are left 0, top 50,
                // right 500 and bottom 550.
                if (paintManager.getPenType() == BrushType.BLUR) {
                    val currentDe = historyManager.current()
                    if (currentDe != null) {
                        val cx = (currentDe.getStartX() + currentDe.getEndX()) / 2f
                        val cy = (currentDe.getStartY() + currentDe.getEndY()) / 2f
                        val radius = kotlin.math.hypot(currentDe.getEndX() - currentDe.getStartX(), currentDe.getEndY() - currentDe.getStartY()) / 2f
                        // The bounds are clamped to the view, so a circle near the edge gets a
                        // smaller bitmap, and an empty area (w or h ≤ 0) draws nothing.
                        val left = kotlin.math.max((cx - radius).toInt(), 0)
                        val top = kotlin.math.max((cy - radius).toInt(), 0)
                        val right = kotlin.math.min((cx + radius).toInt(), width)
                        val bottom = kotlin.math.min((cy + radius).toInt(), height)
                        val w = right - left
                        val h = bottom - top
                        if (w > 0 && h > 0) {
                            val bBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            val bCanvas = Canvas(bBitmap)
                            // The alpha of 220 overrides the alpha in the color, and the 40-pixel
                            // blur mask softens the circle's edge into a haze.
                            val bp = Paint()
                            bp.color = 0xFFE0E0E0.toInt()
                            bp.alpha = 220
                            bp.style = Paint.Style.FILL
                            bp.maskFilter = BlurMaskFilter(40f, BlurMaskFilter.Blur.NORMAL)
                            // The circle centre is shifted into bitmap coordinates. In the example
                            // above it lands at (250,250) in a 500×500 bitmap.
                            bCanvas.drawCircle((cx - left), (cy - top), radius, bp)
                            // The start point moves to the clamped top-left corner, which is used
                            // here as the bitmap's placement origin in place of the drag's start.
                            currentDe.withStartX(left.toFloat())
                            currentDe.withStartY(top.toFloat())
                            currentDe.withBitmap(bBitmap)
                            invalidationCallback?.invoke()
                        }
                        // Returns before the haptic feedback and the activeStrokeIndex reset that
                        // follow.
                        return true
                    }
                }

                try { performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) } catch (e: Exception) {}
                // Sends the finished laser path once more when the finger lifts.
                if (paintManager.getPenType() == BrushType.LASER) laserCallback?.invoke(laserPath)
                // Clearing the index means a later pinch can no longer remove this completed
                // stroke.
                activeStrokeIndex = -1
            }
        }
        return true
    }

    /**
     * Fading ink only decides whether ACTION_DOWN passes the new stroke's index to the timestamp
     * callback.
     */
    fun setFadingInkEnabled(enabled: Boolean) {
        fadingInk = enabled
    }

    fun setInvalidationCallback(callback: () -> Unit) {
        invalidationCallback = callback
    }

    fun setLaserCallback(callback: (Path) -> Unit) {
        laserCallback = callback
    }

    fun setOnDrawViewListener(listener: DrawViewListener?) {
        drawViewListener = listener
    }

    fun setOnZoomListener(listener: OnZoomListener?) {
        zoomListener = listener
    }

    fun setTimestampCallback(callback: (Int) -> Unit) {
        timestampCallback = callback
    }

    /**
     * Does nothing until attachManagers has created the zoom controller, so the setting is not
     * kept for a later controller.
     */
    fun setZoomEnabled(enabled: Boolean) {
        if (::zoomHandler.isInitialized) zoomHandler.setEnabled(enabled)
    }
}
