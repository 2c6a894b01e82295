/*
 * A fluent record with chained setters. create() returns defaults: a new Paint, DRAW mode, PEN
 * brush, null content and zero coordinates. Each with* call sets one field and returns the same
 * instance for chaining, and the getters read the fields back.
 */
package drawing

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path

/** One entry of the drawing history: a stroke, a shape, a bitmap (fill, blur) or a text. */
class DrawingElement private constructor() {
    /**
     * withPaint stores the caller's Paint object itself, so later changes to that Paint also
     * change the element.
     */
    private var paint: Paint = Paint()
    private var drawMode: DrawMode? = DrawMode.DRAW
    private var brushType: BrushType? = BrushType.PEN
    /**
     * Null until withPaths is called. getPaths then returns the caller's list itself.
     */
    private var paths: List<Path>? = null
    private var bitmap: Bitmap? = null
    private var text: String? = null
    /**
     * All four coordinates default to 0 and are set one axis at a time.
     */
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f

    fun withPaint(paint: Paint) = apply { this.paint = paint }
    fun withMode(mode: DrawMode?) = apply { this.drawMode = mode }
    fun withBrush(brush: BrushType?) = apply { this.brushType = brush }
    fun withPaths(paths: List<Path>) = apply { this.paths = paths }
    fun withBitmap(bitmap: Bitmap?) = apply { this.bitmap = bitmap }
    fun withStartX(x: Float) = apply { startX = x }
    fun withStartY(y: Float) = apply { startY = y }
    fun withEndX(x: Float) = apply { endX = x }
    fun withEndY(y: Float) = apply { endY = y }

    fun getPaint(): Paint = paint
    fun getDrawMode(): DrawMode? = drawMode
    fun getBrushType(): BrushType? = brushType
    fun getPaths(): List<Path>? = paths
    fun getBitmap(): Bitmap? = bitmap
    fun getText(): String? = text
    fun getStartX(): Float = startX
    fun getStartY(): Float = startY
    fun getEndX(): Float = endX
    fun getEndY(): Float = endY

    companion object {
        @JvmStatic
        fun create(): DrawingElement = DrawingElement()
    }
}
