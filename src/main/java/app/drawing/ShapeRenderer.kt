package app.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import drawing.DrawingElement
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/** Draws the shapes and guides that are more than one canvas call, from an element's start/end. */
class ShapeRenderer {

    /** Triangle in the start/end box: apex at the top middle, base along the bottom. */
    fun drawTriangle(canvas: Canvas, el: DrawingElement) {
        val path = Path()
        path.moveTo((el.getStartX() + el.getEndX()) / 2f, el.getStartY())
        path.lineTo(el.getEndX(), el.getEndY())
        path.lineTo(el.getStartX(), el.getEndY())
        path.close()
        canvas.drawPath(path, el.getPaint())
    }

    /** Five-pointed star centred on the start, outer radius the distance to the end. */
    fun drawStar(canvas: Canvas, el: DrawingElement) {
        val cx = el.getStartX()
        val cy = el.getStartY()
        val outer = hypot(el.getEndX() - cx, el.getEndY() - cy)
        val inner = outer * 0.4f
        val path = Path()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) outer else inner
            val a = -Math.PI / 2 + i * Math.PI / 5
            val px = cx + (r * cos(a)).toFloat()
            val py = cy + (r * sin(a)).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        canvas.drawPath(path, el.getPaint())
    }

    /** Line from start to end with a head at the end. */
    fun drawArrow(canvas: Canvas, el: DrawingElement) {
        val sx = el.getStartX(); val sy = el.getStartY(); val ex = el.getEndX(); val ey = el.getEndY()
        canvas.drawLine(sx, sy, ex, ey, el.getPaint())
        val angle = atan2(ey - sy, ex - sx)
        val head = maxOf(20f, el.getPaint().strokeWidth * 3f)
        for (side in listOf(-1, 1)) {
            val a = angle + Math.PI - side * Math.PI / 6
            canvas.drawLine(ex, ey, ex + (head * cos(a)).toFloat(), ey + (head * sin(a)).toFloat(), el.getPaint())
        }
    }

    /** Lines across the whole canvas through the end point, with a ring around it. */
    fun drawCrosshair(canvas: Canvas, el: DrawingElement) {
        val x = el.getEndX(); val y = el.getEndY()
        canvas.drawLine(0f, y, canvas.width.toFloat(), y, el.getPaint())
        canvas.drawLine(x, 0f, x, canvas.height.toFloat(), el.getPaint())
        canvas.drawCircle(x, y, 30f, el.getPaint())
    }

    /** Fibonacci levels: a horizontal guide at each ratio of the vertical span, labelled. */
    fun drawPercentGuides(canvas: Canvas, el: DrawingElement) {
        val textPaint = Paint(el.getPaint()).apply { style = Paint.Style.FILL; strokeWidth = 0f; textSize = 28f }
        for (level in FIB_LEVELS) {
            val y = el.getStartY() + (el.getEndY() - el.getStartY()) * level
            canvas.drawLine(el.getStartX(), y, el.getEndX(), y, el.getPaint())
            canvas.drawText(String.format("%.1f%%", level * 100), minOf(el.getStartX(), el.getEndX()), y - 4f, textPaint)
        }
    }

    /** The length in px, written at the middle of the ruler. */
    fun drawMeasurement(canvas: Canvas, sx: Float, sy: Float, ex: Float, ey: Float, paint: Paint) {
        val textPaint = Paint(paint).apply { style = Paint.Style.FILL; strokeWidth = 0f; textSize = 32f }
        canvas.drawText("${hypot(ex - sx, ey - sy).roundToInt()} px", (sx + ex) / 2f, (sy + ey) / 2f - 12f, textPaint)
    }

    /** Snaps the end to the nearest multiple of 45 degrees when within SNAP_DEGREES of it. */
    fun snapEndPoint(sx: Float, sy: Float, x: Float, y: Float): PointF {
        val len = hypot(x - sx, y - sy)
        val deg = Math.toDegrees(atan2((y - sy).toDouble(), (x - sx).toDouble()))
        val snapped = Math.round(deg / 45.0) * 45.0
        if (abs(deg - snapped) > SNAP_DEGREES) return PointF(x, y)
        val a = Math.toRadians(snapped)
        return PointF(sx + (len * cos(a)).toFloat(), sy + (len * sin(a)).toFloat())
    }

    private companion object {
        val FIB_LEVELS = floatArrayOf(0f, 0.236f, 0.382f, 0.5f, 0.618f, 0.786f, 1f)
        const val SNAP_DEGREES = 8.0
    }
}
