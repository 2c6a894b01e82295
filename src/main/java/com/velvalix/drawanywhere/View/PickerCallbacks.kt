package com.velvalix.drawanywhere.View

import androidx.activity.i_2
import androidx.compose.runtime.MutableState
import app.draw.DrawViewListener
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel

class PickerCallbacks(
    private val onPickerResult: (Boolean) -> Unit,
    private val viewModel: DrawSheetViewModel,
    private val panelOpenState: MutableState<Boolean>,
    private val editModeState: MutableState<Boolean>,
    private val activity: i_2
) : DrawViewListener {
    override fun onPresetSelected(color: Int) {
        // The chosen preset colour is saved through PrefsStore.
        PrefsStore.setColor(activity, color)
    }

    override fun showPicker() {
        setEditModeFrom(editModeState, true)
    }

    /**
     * Dismissing reports false, closes the panel and hides the picker.
     */
    override fun dismissPicker() {
        onPickerResult(false)
        setPanelOpenState(panelOpenState, false)
        viewModel.pickerVisible.value = false
    }

    /**
     * Confirming only reports true and leaves panel and picker visibility as they are.
     */
    override fun confirmPicker() {
        onPickerResult(true)
    }
}
