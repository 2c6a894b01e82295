/*
 * Chooses the launch path from overlay permission. If it is granted, it shows or starts the
 * floating icon and calls onIconStarted; otherwise it calls onOverlayPermissionNeeded.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.provider.Settings
import android.util.Log

object LaunchPermissionManager {

    /**
     * Returns true only when permission was already granted at call time. Exactly one of the two
     * branch callbacks runs, synchronously.
     */
    fun handleLaunchFlow(
        activity: Activity,
        onConsentComplete: () -> Unit,
        onOverlayPermissionNeeded: () -> Unit, // Called when overlay permission missing
        onIconStarted: () -> Unit // Called when icon service started
    ): Boolean {
        Log.d("LaunchPermissionManager", "handleLaunchFlow() called")

        // Check Overlay Permission
        return if (Settings.canDrawOverlays(activity)) {
            Log.d("LaunchPermissionManager", "Overlay permission granted. Starting icon service.")
            FloatingViewManager.showIcon(activity)
            onIconStarted()
            true
        } else {
            Log.d("LaunchPermissionManager", "Overlay permission missing. Requesting user action.")
            onOverlayPermissionNeeded()
            false
        }
    }

}
