package com.velvalix.drawanywhere.Util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.velvalix.drawanywhere.R
import com.velvalix.drawanywhere.activity.SplashActivity

/**
 * Stateless helpers. Every notification here uses the channel id "drawanywhere_default", so the id
 * in createNotificationChannel and showNotification must stay the same.
 */
object NotificationHelper {

    /**
     * Channels exist only on Android 8.0+, so below that this does nothing. Calling it again with
     * the same id keeps the importance set the first time and updates only the name and
     * description.
     */
    fun createNotificationChannel(context: Context) {
        // If device is Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create constants
            val name = "DrawAnyWhere Notifications"
            val description = "Notifications from DrawAnyWhere"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // Build channel
            val channel = NotificationChannel(
                "drawanywhere_default",
                name,
                importance
            ).apply {
                this.description = description
            }

            //Link it
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * The callback runs only on success. A failed token request is dropped and never calls back,
     * so callers must not wait on it.
     */
    fun fetchFcmToken(callback: ((String) -> Unit)? = null) {
        // Use Firebase Cloud Messaging (FCM) to get the token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            // If we successfully received
            if (task.isSuccessful) {
                // Grab the token
                val token = task.result
                callback?.invoke(token)
            }
        }
    }

    /**
     * Below Android 13 notifications need no runtime permission, so this returns true there.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        // If device is Android 13+
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Return true if permission granted
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // If device Is Android 12- return true (no need to ask)
            true
        }
    }

    fun openNotificationSettings(context: Context) {
        // If device is running Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Prepare intent
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                // Put our package name for settings launch
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }
            // Launch intent
            context.startActivity(intent)
        } else {
            // For Android 7.1-: open app details instead
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The app details screen is chosen by a "package:" URI built from this app's
                // package name.
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The default id is the current time cut to an Int, so each call posts a separate notification
     * unless an id is passed. Reusing an id replaces the earlier notification. Request code 0 with
     * FLAG_UPDATE_CURRENT makes all these notifications share one PendingIntent.
     */
    fun showNotification(
        context: Context,
        title: String?,
        message: String?,
        notificationId: Int = System.currentTimeMillis().toInt()
    ) {
        // Create an intent to launch SplashActivity
        val intent = Intent(context, SplashActivity::class.java).apply {
            // Flags ensure we open a new, cleared task
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Wrap the intent in a PendingIntent, to run by the notification manager
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build the notification
        val notificationBuilder = NotificationCompat.Builder(context, "drawanywhere_default")
            .setSmallIcon(R.drawable.write)
            .setContentTitle(title ?: "DrawAnyWhere")
            .setContentText(message ?: "")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)


        // Grab the notification manager and send the actual notification
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // On Android 8.0+ the channel must already exist, so createNotificationChannel has to run
        // before this.
        notificationManager?.notify(notificationId, notificationBuilder.build())
    }
}
