package com.velvalix.drawanywhere.View

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

private fun applyDrag(
    textScaleState: MutableState<Float>,
    emojiSizeState: MutableState<Float>,
    change: PointerInputChange,
    dragAmount: Offset
) {
    // Consuming the change stops other pointer handlers from also treating this movement as a
    // drag.
    change.consume()
    // Horizontal drag adds to textScaleState and vertical drag to emojiSizeState, pixel for pixel,
    // with no clamping.
    textScaleState.value = textScaleState.value + dragAmount.x
    emojiSizeState.value = emojiSizeState.value + dragAmount.y
}

suspend fun PointerInputScope.createDragGesture(
    textScaleState: MutableState<Float>,
    emojiSizeState: MutableState<Float>
) {
    detectDragGestures { change, dragAmount ->
        applyDrag(
            textScaleState,
            emojiSizeState,
            change,
            dragAmount
        )
    }
}
