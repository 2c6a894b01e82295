/*
 * Moves an item by dragging: detectEmojiDrag passes each drag step from Compose's detector to
 * applyDrag, which adds that step to the caller's x and y states.
 */
package com.velvalix.drawanywhere.View

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

private fun applyDrag(
    xState: MutableState<Float>,
    yState: MutableState<Float>,
    change: PointerInputChange,
    dragAmount: Offset
) {
    // Consuming the change marks the event as handled, so other pointer handlers skip this
    // movement.
    change.consume()
    // Horizontal drag adds to xState and vertical drag to yState, pixel for pixel,
    // with no clamping.
    xState.value = xState.value + dragAmount.x
    yState.value = yState.value + dragAmount.y
}

suspend fun PointerInputScope.detectEmojiDrag(
    xState: MutableState<Float>,
    yState: MutableState<Float>
) {
    // Suspends while it handles drags, calling the lambda once for each movement with that step's
    // offset.
    detectDragGestures { change, dragAmount ->
        applyDrag(
            xState,
            yState,
            change,
            dragAmount
        )
    }
}
