package com.velvalix.drawanywhere.remote

import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import com.velvalix.drawanywhere.drawview.views.DrawContainerView
import drawing.BrushType
import drawing.DrawMode

/**
 * Processes incoming remote [RemoteEvent]s and dispatches them to the local [DrawContainerView].
 *
 * Converts logical normalized coordinates from the remote sender into local pixel
 * coordinates for this device's screen, then synthesizes [MotionEvent]s dispatched
 * to the view's touch-handling child.
 *
 * All calls to the view occur on the main thread.
 */
class RemoteEventProcessor(private val drawView: DrawContainerView) {

    private val TAG = "RemoteEventProcessor"

    // Track the down time for constructing MotionEvents
    private var downTime: Long = 0L

    /**
     * Process an incoming remote event. Posts to the main thread
     * for view operations.
     */
    fun process(event: RemoteEvent) {
        // Width and height are read inside the posted block, so they reflect the view when the
        // block runs on the main thread, not when the event arrived.
        drawView.post {
            try {
                val viewW = drawView.width.toFloat()
                val viewH = drawView.height.toFloat()

                // Use Helper for denormalization
                val localEvent = RemoteGeometryHelper.denormalizeEvent(event, viewW, viewH)

                // Drop only if coordinates are fundamentally invalid (NaN/Infinity)
                // AND it's not a command event (Clear/Undo/Redo).
                if ((localEvent.x.isNaN() || localEvent.y.isNaN() ||
                            localEvent.x.isInfinite() || localEvent.y.isInfinite()) &&
                    event.type !in listOf(RemoteEvent.EventType.Clear, RemoteEvent.EventType.Undo, RemoteEvent.EventType.Redo)) {
                    Log.e(TAG, "Ignored Invalid Event: $localEvent")
                    return@post
                }

                // handleEvent denormalizes again from the raw event. Clear, Undo and Redo pass
                // even when their coordinates are NaN or infinite.
                handleEvent(event)
            } catch (e: Exception) {
                Log.e(TAG, "Error processing remote event: $event", e)
            }
        }
    }

    private fun handleEvent(event: RemoteEvent) {
        // Re-denormalize for processing logic
        // Note: strokeWidth in 'event' is normalized!
        val viewW = drawView.width.toFloat()
        val viewH = drawView.height.toFloat()
        // A view with zero width or height drops every event, including Undo, Redo and Clear.
        if (viewW == 0f || viewH == 0f) return
        val localEvent = RemoteGeometryHelper.denormalizeEvent(event, viewW, viewH)

        when (localEvent.type) {
            RemoteEvent.EventType.ChangeColor -> {
                // A color of 0 means "not set", so a fully transparent 0x00000000 can never be
                // applied remotely.
                if (localEvent.color != 0) {
                    drawView.drawColor = localEvent.color
                    drawView.drawingMode = DrawMode.DRAW
                }
            }

            RemoteEvent.EventType.ChangeBrush -> {
                if (localEvent.brushType.isNotEmpty()) setBrushTool(localEvent.brushType)
            }

            RemoteEvent.EventType.ChangeStrokeWidth -> {
                if (localEvent.strokeWidth > 0) {
                    // toInt truncates. A normalized 0.005 on a 1080 px wide view gives 5.4, which
                    // becomes 5. Any result below 1 becomes 0.
                    drawView.drawWidth = localEvent.strokeWidth.toInt()
                }
            }

            RemoteEvent.EventType.PathStart -> {
                // MOVE and UP reuse this downTime, so a PathMove without a preceding PathStart
                // carries the previous stroke's down time, or 0.
                downTime = SystemClock.uptimeMillis()
                if (localEvent.color != 0) drawView.drawColor = localEvent.color
                if (localEvent.strokeWidth > 0) drawView.drawWidth = localEvent.strokeWidth.toInt()
                if (localEvent.brushType.isNotEmpty()) setBrushTool(localEvent.brushType)
                // Style is applied before ACTION_DOWN so the new stroke starts with the sender's
                // color, width and brush.
                simulateTouch(MotionEvent.ACTION_DOWN, localEvent.x, localEvent.y)
            }

            RemoteEvent.EventType.PathMove -> {
                simulateTouch(MotionEvent.ACTION_MOVE, localEvent.x, localEvent.y)
            }

            RemoteEvent.EventType.PathEnd -> {
                simulateTouch(MotionEvent.ACTION_UP, localEvent.x, localEvent.y)
            }

            RemoteEvent.EventType.AddEmoji -> {
                // The view's emoji callback places it (the drawing screen adds it at the centre).
                if (localEvent.emoji.isNotEmpty()) drawView.onAddEmoji?.invoke(localEvent.emoji)
            }

            RemoteEvent.EventType.TriggerEffect -> {
                // No action on the draw view for this event type
            }

            RemoteEvent.EventType.Undo -> drawView.undo()

            RemoteEvent.EventType.Redo -> drawView.redo()

            RemoteEvent.EventType.Clear -> drawView.clear()
        }
    }

    // ── Touch simulation ────────────────────────────────────────

    /**
     * Constructs a synthetic [MotionEvent] with the given action and coordinates,
     * dispatches it to the view's second child, and recycles the event.
     */
    private fun simulateTouch(action: Int, x: Float, y: Float) {
        // Touches go only to the child at index 1. With fewer than two children the touch is
        // silently dropped.
        val interactionView =
            drawView.getChildAt(1) ?: return

        val event = MotionEvent.obtain(
            downTime,
            SystemClock.uptimeMillis(),
            action,
            x, y,
            0
        )

        interactionView.dispatchTouchEvent(event)
        // The event is recycled right after dispatch, so the receiving view must not keep a
        // reference to it.
        event.recycle()
    }

    private fun setBrushTool(brushType: String) {
        // This match is case-sensitive and checked before uppercasing. ERASER changes only the
        // draw mode and leaves the brush type as it was.
        if (brushType == "ERASER") {
            drawView.drawingMode = DrawMode.ERASER
        } else {
            try {
                // valueOf throws for an unknown name; the exception is logged and the current tool
                // stays unchanged.
                val type = BrushType.valueOf(brushType.uppercase())
                drawView.drawingTool = type
                drawView.drawingMode = DrawMode.DRAW
            } catch (e: Exception) {
                Log.w(TAG, "Unknown brush type: $brushType")
            }
        }
    }
}
