/*
 * Takes a single screenshot through MediaProjection and hands the resulting bitmap to a callback.
 * requestScreenCapture stores the callback and shows an explanation dialog; accepting launches the
 * system capture prompt, whose result the host activity must pass to onActivityResult. On approval
 * it starts the DrawLauncher capture service and obtains the projection after 1000 ms.
 * notifyGranted then builds an ImageReader-backed virtual display 200 ms later and grabs a frame
 * 500 ms after that, about 1.7 s in total. Each path ends by delivering a bitmap or null, and
 * stopCapture releases the projection objects and tells the service to stop.
 */
package com.velvalix.drawanywhere.Util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import com.velvalix.drawanywhere.Services.DrawLauncher

/**
 * Manages the screen capture lifecycle:
 * - Shows permission dialog
 * - Requests MediaProjection
 * - Captures a frame and returns the bitmap
 */
class ScreenCaptureManager(
    private val activity: Activity,
    private val onGrantedCallback: (() -> Unit)?,
    private val onDeniedCallback: (() -> Unit)?
) {

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Holds the caller's result handler between requestScreenCapture and the final frame; refusal,
     * cancel, a missing frame and success each invoke it.
     */
    private var resultCallback: ((Bitmap?) -> Unit)? = null
    
    private val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) 
            as MediaProjectionManager
    
    companion object {
        /**
         * Tags the startActivityForResult call so that onActivityResult can ignore results meant
         * for other requests.
         */
        const val REQUEST_CODE_SCREEN_CAPTURE = 1002
    }
    
    /**
     * Handles the result from the permission request
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_SCREEN_CAPTURE) return
        
        // A null data intent is handled as a denial, because getMediaProjection needs it.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Ensure Bubble is visible
            if (!FloatingViewManager.isServiceRunning()) {
                 FloatingViewManager.showIcon(activity)
            }

            // Start the capture service first
            val intent = Intent(activity, DrawLauncher::class.java).apply {
                action = DrawLauncher.ACTION_START_CAPTURE
            }
            // The capture service is asked to start before the projection is requested; the 1000
            // ms delay below separates the two steps.
            activity.startService(intent)
            
            // Obtain the projection after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                mediaProjection = projectionManager.getMediaProjection(resultCode, data)
                // A projection stopped from outside this class reaches stopCapture through this
                // callback, so the display, reader and service are still released.
                mediaProjection?.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
                
                notifyGranted()
            }, 1000)
            
        } else {
            onDeniedCallback?.invoke()
            resultCallback?.invoke(null)
        }
    }
    
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            stopCapture()
        }
    }
    
    /**
     * Shows permission dialog explaining why we need screen capture
     */
    fun requestScreenCapture(onResult: (Bitmap?) -> Unit) {
        resultCallback = onResult
        showPermissionDialog {
            // On Android 14 and later the config asks the system prompt for the whole default
            // display; older versions use the plain intent.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                 // Android 14+: capture the default display
                 val config = MediaProjectionConfig.createConfigForDefaultDisplay()
                 projectionManager.createScreenCaptureIntent(config)
            } else {
                 projectionManager.createScreenCaptureIntent()
            }
            
            activity.startActivityForResult(intent, REQUEST_CODE_SCREEN_CAPTURE)
        }
    }
    
    /**
     * setCancelable(false) lets the dialog close only through a button, so each path either
     * continues to the prompt or reports a denial and a null result.
     */
    fun showPermissionDialog(onAccept: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Screen Capture Permission")
            .setMessage(
                "DrawAnyWhere needs permission to capture your screen to:\n\n" +
                "• Take screenshots of your drawings\n" +
                "• Save your creative work to your device\n" +
                "• Share your drawings with friends\n\n" +
                "This permission is only used when you tap the share button. " +
                "Your screen will not be recorded or captured at any other time."
            )
            .setPositiveButton("Allow") { dialog, _ ->
                dialog.dismiss()
                onAccept()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                onDeniedCallback?.invoke()
                resultCallback?.invoke(null)
            }
            .setCancelable(false)
            .show()
    }
    
    fun notifyGranted() {
        onGrantedCallback?.invoke()
        
        Handler(Looper.getMainLooper()).postDelayed({
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            val density = metrics.densityDpi
            
            // Sized to the real display metrics, system bars included; two buffers let
            // acquireLatestImage skip past older frames.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            
            // AUTO_MIRROR makes the virtual display mirror the default display into the reader's
            // surface.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "ScreenCapture",
                width,
                height,
                density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface,
                null,
                null
            )
            
            // Capture after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                captureFrame()
            }, 500)
        }, 200)
    }
    
    fun captureFrame() {
        // Returns null when no frame has arrived yet, which ends the capture with a null result.
        val image = imageReader?.acquireLatestImage()
        
        if (image != null) {
            val width = image.width
            val height = image.height
            val planes = image.planes
            val buffer = planes[0].buffer
            val pixelStride: Int = planes[0].pixelStride
            val rowStride: Int = planes[0].rowStride
            // Rows may be padded past the visible width: with width 1080, pixelStride 4 and
            // rowStride 4352, rowPadding is 32 bytes, so the buffer bitmap is 1088 pixels wide and
            // the crop below trims it back to 1080.
            val rowPadding = rowStride - pixelStride * width
            
            val bitmap = Bitmap.createBitmap(
                width + rowPadding / pixelStride,
                height,
                Bitmap.Config.ARGB_8888
            )
            bitmap.copyPixelsFromBuffer(buffer)
            image.close()
            
            // Crop to actual size if needed
            val croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
            
            // Resources are released before the callback, so the projection is not left running
            // while the caller handles the bitmap.
            stopCapture()
            
            resultCallback?.invoke(croppedBitmap)
            
        } else {
            stopCapture()
            resultCallback?.invoke(null)
        }
    }
    
    fun stopCapture() {
        virtualDisplay?.release()
        imageReader?.close()
        // Unregistering before stop keeps the projection's onStop from calling stopCapture again
        // during this call.
        mediaProjection?.unregisterCallback(projectionCallback)
        mediaProjection?.stop()
        
        virtualDisplay = null
        imageReader = null
        mediaProjection = null
        
        val intent = Intent(activity, DrawLauncher::class.java).apply {
            action = DrawLauncher.ACTION_STOP_CAPTURE
        }
        // The stop intent is sent on every call, even when no projection was active.
        activity.startService(intent)
    }
}
