package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.view.WindowManager
import com.velvalix.drawanywhere.ViewModel.DrawSheetViewModel

object OverlayModeHelper {
    /**
     * Sets the overlay mode on or off.
     * - If turning overlay mode ON: stamps touch time, marks a pending restore,
     *   and moves the Activity's task to the back.
     * - If turning OFF: restores normal UI so user can interact.
     */
    fun setOverlayMode(
        activity: Activity,
        enabled: Boolean,
        drawSheetViewModel: DrawSheetViewModel?
    ) {
        val window = activity.window
        if (enabled) {
            drawSheetViewModel?.updateTouchTime()
            // The restore flag is saved before the task moves back, so it is already stored when
            // the activity stops.
            PrefsStore.setPendingRestore(activity, true)
            // Passing true moves the whole task even when this activity is not the task root.
            activity.moveTaskToBack(true)
            drawSheetViewModel?.isDialogShown?.value = true
        } else{
            // Remove flags to show UI
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            // Hide the floating icon view
            FloatingViewManager.hideIcon(activity)
            // Let ViewModel know overlay is off
            drawSheetViewModel?.isDialogShown?.value = false
        }
    }
}
