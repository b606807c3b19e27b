/*
 * Receives Firebase Cloud Messaging messages, logs their fields, and shows notification payloads
 * as local notifications through AppNotifications. The sender picks the notification type: the
 * shopping topic gives SHOPPING and the news topic gives NEWS. Data payloads and refreshed tokens
 * are only written to the log.
 */
package nisi.ro.android.auto.rovinieta.services

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import nisi.ro.android.auto.rovinieta.classes.AppNotifications

class FirebaseCloudService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        Log.d(TAG, "To: ${remoteMessage.to}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let { notification ->
            Log.d(TAG, "Message Notification Body: ${notification.body}")
            Log.d(TAG, "Message Id: ${remoteMessage.messageId}")
            Log.d(TAG, "Message Type: ${remoteMessage.messageType}")

            val helper = AppNotifications()
            // The sender must match the topic path exactly; a notification from any other sender
            // is logged but not shown.
            if (remoteMessage.from == "/topics/shopping") {
                helper.showNotification(
                    this,
                    AppNotifications.Type.SHOPPING, notification.body
                )
            } else if (remoteMessage.from == "/topics/news") {
                helper.showNotification(
                    this,
                    AppNotifications.Type.NEWS, notification.body
                )
            }
        }
    }

    /**
     * The new token is only logged here; it is not stored or passed on.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
    }

    companion object {
        private const val TAG = "FirebaseCloudService"
    }
}
