package com.velvalix.drawanywhere.View

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import app.draw.DrawViewListener
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel

class PickerCallbacks(
    private val onPickerResult: (Boolean) -> Unit,
    private val viewModel: DrawSheetViewModel,
    private val panelOpenState: MutableState<Boolean>,
    private val editModeState: MutableState<Boolean>,
    private val activity: ComponentActivity
) : DrawViewListener {
    override fun onColorPicked(color: Int) {
        // The chosen preset colour is saved through PrefsStore.
        PrefsStore.setColor(activity, color)
    }

    override fun onTextRequested() {
        editModeState.value = true
    }

    /**
     * Dismissing reports false, closes the panel and hides the picker.
     */
    override fun onDrawStart() {
        onPickerResult(false)
        panelOpenState.value = false
        viewModel.pickerVisible.value = false
    }

    /**
     * Confirming only reports true and leaves panel and picker visibility as they are.
     */
    override fun onDrawEnd() {
        onPickerResult(true)
    }
}
