/*
 * Passes drawing-surface events on to saved preferences and Compose state. A colour pick is
 * stored, a text request opens the dialog, and a stroke's start and end hide and show the floating
 * icons. The listener only writes to the state holders it is given, so the caller owns them and
 * recomposes when they change.
 */
package com.velvalix.drawanywhere.View

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import app.draw.DrawViewListener
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel

class DrawViewCallbacks(
    private val setIconsVisible: (Boolean) -> Unit,
    private val viewModel: DrawSheetViewModel,
    private val showHint: MutableState<Boolean>,
    private val showTextDialog: MutableState<Boolean>,
    private val activity: ComponentActivity
) : DrawViewListener {
    override fun onColorPicked(color: Int) {
        // The chosen preset colour is saved through PrefsStore.
        PrefsStore.setColor(activity, color)
    }

    override fun onTextRequested() {
        // This only opens the dialog. Closing it is left to whoever else holds showTextDialog.
        showTextDialog.value = true
    }

    /**
     * A stroke's start hides the floating icons, the hint and the picker.
     */
    override fun onDrawStart() {
        setIconsVisible(false)
        showHint.value = false
        viewModel.pickerVisible.value = false
    }

    /**
     * A stroke's end shows the icons again and leaves the hint and the picker as they are.
     */
    override fun onDrawEnd() {
        setIconsVisible(true)
    }
}
