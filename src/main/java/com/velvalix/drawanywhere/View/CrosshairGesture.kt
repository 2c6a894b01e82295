package com.velvalix.drawanywhere.View

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel
import com.velvalix.drawanywhere.model.CrosshairItem

/**
 * The centroid and rotation are passed in but not used.
 */
private fun applyTransform(
    i: Int,
    viewModel: DrawSheetViewModel,
    item: CrosshairItem,
    textOffsetYState: MutableState<Float>,
    textWidthState: MutableState<Float>,
    crosshairYState: MutableState<Float>,
    _ignored: Offset,
    pan: Offset,
    zoom: Float,
    _ignoredAngle: Float
) {
    val updatedTextOffsetY = textOffsetYState.value
    // Pan is added unscaled: pan.x goes into textOffsetYState and pan.y into textWidthState.
    textOffsetYState.value = updatedTextOffsetY + pan.x
    val updatedTextWidth = textWidthState.value
    textWidthState.value = updatedTextWidth + pan.y
    // Zoom multiplies crosshairYState and the result is kept within 30..300, e.g. 200 * 2.0 = 400
    // becomes 300.
    crosshairYState.value = (crosshairYState.value * zoom).coerceIn(30.0f, 300.0f)
    // The item may have been removed while the gesture was running.
    if (i in viewModel.crosshairItems.indices) {
        // Arguments are positional, so the three state values fill the copy's first three
        // constructor parameters in that order.
        viewModel.crosshairItems[i] = item.copy(textOffsetYState.value, textWidthState.value, crosshairYState.value)
    }
}

suspend fun PointerInputScope.detectCrosshairTransform(
    i: Int,
    viewModel: DrawSheetViewModel,
    item: CrosshairItem,
    textOffsetYState: MutableState<Float>,
    textWidthState: MutableState<Float>,
    crosshairYState: MutableState<Float>
) {
    // With panZoomLock false, pan and zoom are applied together in each event.
    detectTransformGestures(
        panZoomLock = false,
        onGesture = { centroid, pan, zoom, rotation ->
            applyTransform(
                i,
                viewModel,
                item,
                textOffsetYState,
                textWidthState,
                crosshairYState,
                centroid,
                pan,
                zoom,
                rotation
            )
        }
    )
}
