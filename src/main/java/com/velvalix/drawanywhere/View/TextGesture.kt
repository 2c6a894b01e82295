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
    xState: MutableState<Float>,
    yState: MutableState<Float>,
    scaleState: MutableState<Float>,
    _ignored: Offset,
    pan: Offset,
    zoom: Float,
    _angle: Float
) {
    // pan.x moves xState and pan.y moves yState, both without bounds.
    xState.value = xState.value + pan.x
    yState.value = yState.value + pan.y
    // Zoom multiplies scaleState and the result is kept within 0.5..3.0, e.g. 2.5 * 1.5 =
    // 3.75 becomes 3.0.
    scaleState.value = (scaleState.value * zoom).coerceIn(0.5f, 3.0f)
    // The item may have been removed while the gesture was running.
    if (i in viewModel.textItems.indices) {
        // Only x and y are written to the item; the scale stays in scaleState.
        viewModel.textItems[i] = item.copy(x = xState.value, y = yState.value)
    }
}

suspend fun PointerInputScope.detectTextTransform(
    i: Int,
    viewModel: DrawSheetViewModel,
    item: TextItem,
    xState: MutableState<Float>,
    yState: MutableState<Float>,
    scaleState: MutableState<Float>
) {
    detectTransformGestures(
        panZoomLock = false,
        onGesture = { centroid, pan, zoom, rotation ->
            applyTextTransform(
                i,
                viewModel,
                item,
                xState,
                yState,
                scaleState,
                centroid,
                pan,
                zoom,
                rotation
            )
        }
    )
}
