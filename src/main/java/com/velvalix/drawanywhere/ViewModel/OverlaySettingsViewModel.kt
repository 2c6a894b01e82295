/*
 * Holds the overlay bubble size as observable state and raises the launch screen's overlay dialog
 * flag when a permission request reports success but drawing over other apps is still not allowed.
 */
package com.velvalix.drawanywhere.ViewModel

import android.content.Context
import android.provider.Settings

import androidx.lifecycle.ViewModel

import com.velvalix.drawanywhere.Util.FloatingViewManager
import com.velvalix.drawanywhere.Util.PrefsStore
import com.velvalix.drawanywhere.activity.LaunchActivity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OverlaySettingsViewModel : ViewModel() {

    /**
     * Starts at 65f on every new instance and changes only through setBubbleSize; nothing here
     * reads the saved size back.
     */
    private val _bubbleSize = MutableStateFlow(65.0f)
    val bubbleSizeFlow: StateFlow<Float> = _bubbleSize.asStateFlow()

    val overlayPermissionCallback: (Boolean, Context) -> Unit = { isGranted, context ->
        if (isGranted && !Settings.canDrawOverlays(context)) {
            // Requested, but overlay permission is still not granted
            LaunchActivity.overlayDialogShown.value = true
        }
    }

    /**
     * Updates the flow, then persists the size, then calls FloatingViewManager.updateIconSize,
     * which takes no size argument.
     */
    fun setBubbleSize(context: Context, size: Float) {
        _bubbleSize.value = size
        PrefsStore.setIconSize(context, size)
        FloatingViewManager.updateIconSize()
    }
}
