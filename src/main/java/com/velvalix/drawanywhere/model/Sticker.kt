package com.velvalix.drawanywhere.model

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF

import java.util.UUID

/**
 * Represents a sticker overlay on the drawing using Matrix transformations.
 */
data class Sticker(
    val id: String = UUID.randomUUID().toString(),
    val bitmap: Bitmap,
    var x: Float,
    var y: Float,
    var scale: Float = 1.0f,
    var rotation: Float = 0f,
    var isSelected: Boolean = false
) {
    /**
     * Gets the current rectangle bounds of the sticker.
     */
    fun getBounds(): RectF {
        // x and y are the centre, so bounds extend half the scaled size each way; e.g. 100px wide
        // at scale 2 spans x-100 to x+100.
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        return RectF(
            x - width / 2,
            y - height / 2,
            x + width / 2,
            y + height / 2
        )
    }
    
    /**
     * Checks if a point is within the sticker bounds (with rotation consideration).
     */
    fun contains(pointX: Float, pointY: Float): Boolean {
        val bounds = getBounds()
        
        if (rotation == 0f) {
            return bounds.contains(pointX, pointY)
        }
        
        // For rotated stickers, transform the touch point inversely
        val matrix = Matrix()
        // Rotating the touch point by the opposite angle about the centre lets the unrotated
        // bounds test it.
        matrix.postRotate(-rotation, x, y)
        
        val points = floatArrayOf(pointX, pointY)
        matrix.mapPoints(points)
        
        return bounds.contains(points[0], points[1])
    }
    
    /**
     * Creates an updated copy with new position.
     */
    fun copyWithPosition(newX: Float, newY: Float): Sticker {
        return copy(x = newX, y = newY)
    }
    
    /**
     * Creates an updated copy with new rotation.
     */
    fun copyWithRotation(newRotation: Float): Sticker {
        // Keeps the sign: -450 becomes -90, not 270.
        return copy(rotation = newRotation % 360f)
    }
    
    /**
     * Creates an updated copy with new scale.
     */
    fun copyWithScale(newScale: Float): Sticker {
        return copy(scale = newScale.coerceIn(0.1f, 5.0f))
    }
}
