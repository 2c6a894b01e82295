package com.velvalix.drawanywhere.View

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.model.TextItem

private fun applyTextTransform(
    i: Int,
    viewModel: DrawSheetViewModel,
    item: TextItem,
    textYState: MutableState<Float>,
    textFontSizeState: MutableState<Float>,
    emojiScaleState: MutableState<Float>,
    _ignored: Offset,
    pan: Offset,
    zoom: Float,
    _angle: Float
) {
    val updatedTextY = textYState.value
    // pan.x moves textYState and pan.y moves textFontSizeState, both without bounds.
    textYState.value = updatedTextY + pan.x
    val updatedFontSize = textFontSizeState.value
    textFontSizeState.value = updatedFontSize + pan.y
    // Zoom multiplies emojiScaleState and the result is kept within 0.5..3.0, e.g. 2.5 * 1.5 =
    // 3.75 becomes 3.0.
    emojiScaleState.value = (emojiScaleState.value * zoom).coerceIn(0.5f, 3.0f
    )
    // The item may have been removed while the gesture was running.
    if (i in viewModel.textItems.indices) {
        // Only x and y are written to the item; the scale stays in emojiScaleState.
        viewModel.textItems[i] = item.copy(x = textYState.value, y = textFontSizeState.value)
    }
}

suspend fun PointerInputScope.detectTextTransform(
    i: Int,
    viewModel: DrawSheetViewModel,
    item: TextItem,
    textYState: MutableState<Float>,
    textFontSizeState: MutableState<Float>,
    emojiScaleState: MutableState<Float>
) {
    detectTransformGestures(
        panZoomLock = false,
        onGesture = { centroid, pan, zoom, rotation ->
            applyTextTransform(
                i,
                viewModel,
                item,
                textYState,
                textFontSizeState,
                emojiScaleState,
                centroid,
                pan,
                zoom,
                rotation
            )
        }
    )
}
