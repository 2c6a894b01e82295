/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications. The notification
 * payload is shown directly. The data payload goes through handleData, which may post a second
 * notification from its own title and body keys.
 */
package com.velvalix.drawanywhere.Services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velvalix.drawanywhere.Util.NotificationHelper

class DrawFirebaseMessagingService : FirebaseMessagingService() {

    companion object {}

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        message.notification?.let {
            NotificationHelper.showNotification(
                context = applicationContext,
                title = it.title,
                message = it.body
            )
        }

        if (message.data.isNotEmpty()) {
            handleData(message.data)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    fun handleData(data: Map<String, String>) {
        // An open_feature action only logs the requested feature and returns, so no notification
        // is posted for it even when title or body keys are present.
        if (data["action"] == "open_feature") {
            android.util.Log.d("DrawFCMService", "Open feature requested: ${data["feature"]}")
            return
        }

        val title = data["title"]
        val body = data["body"]
        // Either key alone is enough; the missing one is passed on as null.
        if (title != null || body != null) {
            NotificationHelper.showNotification(
                context = applicationContext,
                title = title,
                message = body
            )
        }
    }
}
