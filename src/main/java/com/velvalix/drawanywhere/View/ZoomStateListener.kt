/*
 * Forwards OnZoomListener callbacks into DrawSheetViewModel state, so zoom changes on the drawing
 * surface become observable values.
 */
package com.velvalix.drawanywhere.View

import app.draw.OnZoomListener
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel

/**
 * Holds nothing but the view model. Each callback overwrites all three values.
 */
class ZoomStateListener(
    private val viewModel: DrawSheetViewModel
) : OnZoomListener {
    /**
     * Copies the scale and offsets into view-model state so that readers of that state see the
     * current zoom.
     */
    override fun onZoomChanged(scale: Float, offsetX: Float, offsetY: Float) {
        viewModel.zoomScale.value = scale
        viewModel.offsetX.value = offsetX
        viewModel.offsetY.value = offsetY
    }
}
