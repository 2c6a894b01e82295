/*
 * Stacks a rendering view under a touch-handling view and ties both to one shared history and one
 * paint configuration. Setup runs from the init block, so the history and paint config declared
 * above it already exist when they are handed out. The canvas receives the history, paint config,
 * shape renderer and flood fill, and it draws with the zoom handler owned by the interaction view.
 * Public properties mostly forward to the paint config or to the interaction view. Undo, redo,
 * fill and clear change the history and then invalidate the canvas. captureDrawing renders the
 * whole container into compressed bytes.
 */
package com.velvalix.drawanywhere.drawview.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import fill.FloodFill
import app.draw.DrawCanvasView
import app.draw.DrawInteractionView
import app.draw.DrawViewListener
import app.draw.OnZoomListener
import app.drawing.ShapeRenderer
import app.paint.HistoryManager
import app.paint.PaintConfig
import com.velvalix.drawanywhere.Util.PrefsStore
import callbacks.Callback
import com.velvalix.drawanywhere.remote.RemoteEvent
import java.io.ByteArrayOutputStream
import drawing.DrawingElement
import drawing.BrushType
import drawing.ExportFormat
import drawing.DrawMode
import drawing.SymmetryAxis

class DrawContainerView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    private val tag = "DrawContainerView"

    private val historyManager = HistoryManager()

    private val paintConfig = PaintConfig()

    /**
     * Created on first access, which happens inside setUpViews when the canvas tools are wired.
     */
    private val floodFillHandler by lazy {
        FloodFill(context)
    }

    private val shapeDrawer by lazy {
        ShapeRenderer()
    }

    private lateinit var canvasView: DrawCanvasView

    private lateinit var interactionView: DrawInteractionView

    /**
     * Forwarded without an initialization check, because setUpViews has already run by the time
     * any caller can reach this setter.
     */
    var onDrawViewListener: DrawViewListener? = null
        set(value) {
            field = value
            interactionView.setOnDrawViewListener(value)
        }

    val zoomFocusX: Float get() = interactionView.zoomFocusX
    val zoomFocusY: Float get() = interactionView.zoomFocusY
    val zoomScale: Float get() = interactionView.zoomScale

    /** Where the last text request was made, in view coordinates. */
    val lastTouchX: Float get() = interactionView.lastTouchX
    val lastTouchY: Float get() = interactionView.lastTouchY

    var onZoomListener: OnZoomListener? = null
        set(value) {
            field = value
            interactionView.setOnZoomListener(value)
        }

    private var onPathEvent: Callback<RemoteEvent>? = null

    var onAddEmoji: Callback<String>? = null

    var onToolChanged: Callback<BrushType>? = null

    var showGrid = false
        set(value) {
            field = value
            if (::canvasView.isInitialized) canvasView.setShowGrid(value)
        }

    var symmetryEnabled = false
        set(value) {
            field = value
            if (::interactionView.isInitialized) interactionView.symmetryEnabled = value
        }

    var symmetryAxis = SymmetryAxis.NONE
        set(value) {
            field = value
            if (::interactionView.isInitialized) interactionView.symmetryAxis = value
        }

    var fadingInkEnabled = false
        set(value) {
            field = value
            if (::interactionView.isInitialized) interactionView.setFadingInkEnabled(value)
        }

    /**
     * Only stored here, and reaches the canvas only through withFadingInk, not through the
     * fadingInkEnabled setter.
     */
    var fadingInkDurationMs = 2500L

    /**
     * Must stay after historyManager, paintConfig and the lazy fields, because Kotlin runs
     * initializers in textual order and setUpViews reads them.
     */
    init {
        setUpViews()
    }

    var backgroundDrawColor: Int = 0
        set(value) {
            field = value
            setBackgroundColor(value)
        }

    var drawAlpha: Int
        get() = paintConfig.alpha
        set(value) {
            paintConfig.alpha = value
        }

    var drawColor: Int
        get() = paintConfig.color
        set(value) {
            paintConfig.color = value
        }

    var drawWidth: Int
        get() = paintConfig.strokeWidth
        set(value) {
            paintConfig.strokeWidth = value
        }

    var drawingMode: DrawMode?
        get() = paintConfig.drawMode
        set(value) {
            paintConfig.drawMode = value
        }

    var drawingTool: BrushType?
        get() = paintConfig.penType
        set(value) {
            // Runs after the paint config is updated, and a null tool is stored but not reported
            // to the listener.
            paintConfig.setPenType(value)
            value?.let { onToolChanged?.invoke(it) }
        }

    fun setOnPathEventListener(listener: Callback<RemoteEvent>) {
        onPathEvent = listener
        if (::interactionView.isInitialized) interactionView.onPathEvent = listener
    }

    fun captureDrawing(exportFormat: ExportFormat): ByteArray? {
        // Before the first layout the size is 0 and no bitmap can be created, so null is returned
        // instead of throwing.
        if (width <= 0 || height <= 0) return null

        // Draw the view content into a bitmap
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Drawing the container itself includes its background colour as well as both child views,
        // so backgroundDrawColor appears in the export.
        draw(c)

        val stream = ByteArrayOutputStream()

        // Only BITMAP maps to PNG, and every other export format is written as JPEG.
        val format = when (exportFormat) {
            ExportFormat.BITMAP -> Bitmap.CompressFormat.PNG
            else -> Bitmap.CompressFormat.JPEG
        }

        // At 1080x1920 the ARGB_8888 bitmap holds 1080*1920*4 = 8,294,400 bytes, and it is
        // recycled only after the bytes have been copied out.
        b.compress(format, 100, stream)
        val byteArray = stream.toByteArray()
        b.recycle()
        return byteArray
    }

    fun addFillElement(bitmap: Bitmap) {
        // Stored as a history element placed at the origin with a fresh Paint, so undo and redo
        // treat a fill like any stroke.
        val element = DrawingElement.create()
            .withMode(DrawMode.DRAW)
            .withBrush(BrushType.FILL)
            .withBitmap(bitmap)
            .withStartX(0f)
            .withStartY(0f)
            .withPaint(android.graphics.Paint())
        historyManager.add(element)
        canvasView.invalidate()
    }

    fun undo(): Boolean {
        // The canvas is redrawn only when the history actually changed, so undoing an empty
        // history causes no redraw.
        val result = historyManager.undo()
        if (result) canvasView.invalidate()
        return result
    }

    fun redo(): Boolean {
        val result = historyManager.redo()
        if (result) canvasView.invalidate()
        return result
    }

    fun resetZoom() {
        if (::interactionView.isInitialized) {
            interactionView.zoomHandler.reset()
            canvasView.invalidate()
        }
    }

    /**
     * Unlike resetZoom, this also empties the history and the canvas's own state before resetting
     * the zoom.
     */
    fun clear() {
        historyManager.clear()
        canvasView.clear()

        if (::interactionView.isInitialized) {
            interactionView.zoomHandler.reset()
        }

        canvasView.invalidate()
    }

    private fun setUpViews() {
        canvasView = DrawCanvasView(context)
        canvasView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        interactionView = DrawInteractionView(context)
        interactionView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        onPathEvent?.let { interactionView.onPathEvent = it }

        // Children added later draw on top and receive touches first, so the interaction view must
        // be added after the canvas.
        addView(canvasView)
        addView(interactionView)

        canvasView.setTools(historyManager, paintConfig, shapeDrawer, floodFillHandler)
        interactionView.attachManagers(historyManager, paintConfig)

        // The canvas uses the interaction view's handler rather than its own, so the zoom applied
        // to touches matches the drawn transform.
        val zoomHandler = interactionView.zoomHandler
        canvasView.setZoomHandler(zoomHandler)

        interactionView.setInvalidationCallback {
            canvasView.invalidate()
        }
        interactionView.setLaserCallback { path ->
            canvasView.setCurrentPath(path)
        }
        interactionView.setTimestampCallback { index ->
            canvasView.recordStrokeTime(index)
        }

        // The preference is read once at construction, and a later setZoomEnabled call overrides
        // it.
        val isPinch = PrefsStore.isPinchToZoomEnabled(context)
        interactionView.setZoomEnabled(isPinch)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A first layout from 0x0 to 1080x1920 keeps the zoom, while a rotation from 1080x1920 to
        // 1920x1080 resets it.
        if (oldw != 0 && oldh != 0 && (w != oldw || h != oldh)) {
            if (::interactionView.isInitialized) {
                interactionView.zoomHandler.reset()
            }
        }
    }

    /**
     * Each fluent setter returns this so that calls can be chained.
     */
    fun withDrawColor(drawColor: Int): DrawContainerView {
        this.drawColor = drawColor
        return this
    }

    fun withDrawWidth(drawWidth: Int): DrawContainerView {
        this.drawWidth = drawWidth
        return this
    }

    fun withDrawingMode(drawingMode: DrawMode?): DrawContainerView {
        this.drawingMode = drawingMode
        return this
    }

    fun withDrawingTool(drawingTool: BrushType?): DrawContainerView {
        this.drawingTool = drawingTool
        return this
    }

    fun withPaintStyle(paintStyle: Paint.Style?): DrawContainerView {
        // No property wraps the style, so this setter is the only way this class changes it.
        paintConfig.style = paintStyle
        return this
    }

    /** Fluent setter: enable fading ink with optional duration (ms). */
    fun withFadingInk(enabled: Boolean, durationMs: Long = 2500L): DrawContainerView {
        this.fadingInkEnabled = enabled
        this.fadingInkDurationMs = durationMs
        // Also pushes the setting to the canvas, which the fadingInkEnabled setter alone does not
        // do.
        this.canvasView.setFading(enabled, durationMs)
        return this
    }

    fun setZoomEnabled(enabled: Boolean) {
        if (::interactionView.isInitialized) {
            interactionView.setZoomEnabled(enabled)
        }
    }
}
