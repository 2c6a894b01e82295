package com.velvalix.drawanywhere.remote

object RemoteGeometryHelper {
    private const val TAG = "RemoteGeometry"
    
    /**
     * Denormalizes a [RemoteEvent] into local pixel dimensions for the current device.
     */
    fun denormalizeEvent(event: RemoteEvent, viewWidth: Float, viewHeight: Float): RemoteEvent {
        // There is no zero-size check here. Stroke width scales by width only, e.g. 0.01 on a 1080
        // px view gives 10.8 px.
        return event.copy(
            x = event.x * viewWidth,
            y = event.y * viewHeight,
            strokeWidth = denormalizeStrokeWidth(event.strokeWidth, viewWidth)
        )
    }

    /**
     * Denormalizes stroke width based on a reference width.
     */
    fun denormalizeStrokeWidth(normWidth: Float, viewWidth: Float): Float {
        return normWidth * viewWidth
    }

    /**
     * Normalizes a [RemoteEvent] into a resolution-independent format.
     */
    fun normalizeEvent(event: RemoteEvent, viewWidth: Float, viewHeight: Float): RemoteEvent {
        // A non-positive size returns the event unchanged, so its values stay in pixels rather
        // than fractions.
        if (viewWidth <= 0 || viewHeight <= 0) return event
        return event.copy(
            x = event.x / viewWidth,
            y = event.y / viewHeight,
            strokeWidth = normalizeStrokeWidth(event.strokeWidth, viewWidth)
        )
    }

    /**
     * Normalizes stroke width relative to a reference width.
     */
    fun normalizeStrokeWidth(width: Float, viewWidth: Float): Float {
        if (viewWidth <= 0) return width
        return width / viewWidth
    }
}
