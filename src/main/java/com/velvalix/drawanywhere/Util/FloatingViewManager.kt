package com.velvalix.drawanywhere.Util

import android.content.Context
import android.util.Log
import com.velvalix.drawanywhere.Services.DrawLauncher

object FloatingViewManager {

    private const val TAG = "FloatingViewManager"

    /**
     * Shows the floating view if possible.
     * Requires overlay permission to be granted.
     */
    fun showIcon(context: Context) {
        try {
            // When the service is already running only showOverlay is called. Otherwise the
            // service is started instead.
            if (isServiceRunning()) {
                Log.d(TAG, "Service running, showing overlay")
                DrawLauncher.showOverlay()
            } else {
                Log.d(TAG, "Service not running, starting service")
                startOverlayService(context)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in showIcon", e)
        }
    }

    /**
     * Hides the floating view.
     */
    fun hideIcon(context: Context) {
        try {
            Log.d(TAG, "Hiding overlay")
            DrawLauncher.hideOverlay()
        } catch (e: Exception) {
            Log.e(TAG, "Error in hideIcon", e)
        }
    }

    /**
     * Checks if the foreground service is currently running using the singleton.
     */
    fun isServiceRunning(): Boolean {
        // Any exception is reported as not running, so showIcon falls through to starting the
        // service.
        return try {
            DrawLauncher.isRunning()
        } catch (e: Exception) {
            Log.e(TAG, "Error checking isServiceRunning", e)
            false
        }
    }
    
    /**
     * Helper to start the overlay service with all checks.
     */
    fun startOverlayService(context: Context) {
        // Check if overlay permission is granted
        if (!android.provider.Settings.canDrawOverlays(context)) {
            Log.w(TAG, "Cannot start service: Overlay permission not granted")
            return
        }
        
        try {
            val serviceIntent = android.content.Intent(context, DrawLauncher::class.java)
            // From API 26 on, startForegroundService is required here. The service must then call
            // startForeground within the platform's time limit.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(serviceIntent)
            else
                context.startService(serviceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start DrawLauncher service", e)
        }
    }

    /**
     * Triggers a size update on the floating icon.
     */
    fun updateIconSize() {
        try {
            DrawLauncher.updateIconSize()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update icon size", e)
        }
    }
}
