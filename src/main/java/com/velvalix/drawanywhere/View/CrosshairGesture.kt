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
    xState: MutableState<Float>,
    yState: MutableState<Float>,
    sizeState: MutableState<Float>,
    _ignored: Offset,
    pan: Offset,
    zoom: Float,
    _ignoredAngle: Float
) {
    // Pan is added unscaled: pan.x goes into xState and pan.y into yState.
    xState.value = xState.value + pan.x
    yState.value = yState.value + pan.y
    // Zoom multiplies sizeState and the result is kept within 30..300, e.g. 200 * 2.0 = 400
    // becomes 300.
    sizeState.value = (sizeState.value * zoom).coerceIn(30.0f, 300.0f)
    // The item may have been removed while the gesture was running.
    if (i in viewModel.crosshairItems.indices) {
        // Arguments are positional, so the three state values fill the copy's first three
        // constructor parameters in that order.
        viewModel.crosshairItems[i] = item.copy(xState.value, yState.value, sizeState.value)
    }
}

suspend fun PointerInputScope.detectCrosshairTransform(
    i: Int,
    viewModel: DrawSheetViewModel,
    item: CrosshairItem,
    xState: MutableState<Float>,
    yState: MutableState<Float>,
    sizeState: MutableState<Float>
) {
    // With panZoomLock false, pan and zoom are applied together in each event.
    detectTransformGestures(
        panZoomLock = false,
        onGesture = { centroid, pan, zoom, rotation ->
            applyTransform(
                i,
                viewModel,
                item,
                xState,
                yState,
                sizeState,
                centroid,
                pan,
                zoom,
                rotation
            )
        }
    )
}
