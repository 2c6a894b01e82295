package app.drawing

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * Pinch zoom shared by the drawing views: the scale follows the pinch (1x to 5x) around its focus
 * point, and onChanged runs after each change.
 */
class ZoomController(context: Context, private val onChanged: () -> Unit) {
    private var scale = 1f
    private var panX = 0f
    private var panY = 0f
    private var enabled = true

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val newScale = (scale * d.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = newScale / scale
            // Keeps the content under the focus point in place.
            panX = d.focusX - (d.focusX - panX) * factor
            panY = d.focusY - (d.focusY - panY) * factor
            scale = newScale
            onChanged()
            return true
        }
    })

    fun getPanX(): Float = panX
    fun getPanY(): Float = panY
    fun getScale(): Float = scale

    fun onTouchEvent(event: MotionEvent): Boolean = enabled && detector.onTouchEvent(event)

    fun isScaling(): Boolean = enabled && detector.isInProgress

    fun setEnabled(enabled: Boolean) { this.enabled = enabled }

    fun reset() {
        scale = 1f
        panX = 0f
        panY = 0f
        onChanged()
    }

    fun applyZoom(canvas: Canvas) {
        canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(scale, scale)
    }

    fun restoreZoom(canvas: Canvas) {
        canvas.restore()
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 5f
    }
}
