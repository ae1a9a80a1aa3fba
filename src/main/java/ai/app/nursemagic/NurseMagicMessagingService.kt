/*
 * Handles Firebase Cloud Messaging pushes, delivering each one twice: as a local broadcast for a
 * running activity, and as a system notification whose tap reopens MainActivity with the push's
 * destination and fcm_id. onMessageReceived takes the title and body only from the notification
 * part of the message, so a data-only push gives null for both. showNotification takes the data
 * map only to build the tap intent. On Android 8 and later a notification needs an existing
 * channel, so the channel is created before every notify; creating a channel ID that already
 * exists again does not change its importance.
 */
package ai.app.nursemagic

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NurseMagicMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        Log.d("FCM", "Message received: $title")

        // MainActivity's fcmReceiver hands it to the page while the app runs
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("FCM_DATA").putExtra("title", title).putExtra("body", body)
        )
        showNotification(title, body, remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        Log.d("FCM", "New FCM token")
    }

    private fun showNotification(title: String?, body: String?, data: Map<String, String>) {
        // The low 32 bits of the clock are used as both the notification ID and the PendingIntent
        // request code. Pushes at least a millisecond apart therefore get separate notifications
        // and separate tap intents, while two pushes in the same millisecond share one. The result
        // may be negative, which notify accepts.
        val notificationId = System.currentTimeMillis().toInt()
        // NEW_TASK is needed because a service has no task of its own, and CLEAR_TOP removes
        // activities stacked above an existing MainActivity. destination and fcm_id are null when
        // the data map lacks them.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("FROM_NOTIFICATION", true)
            .putExtra("destination", data["destination"])
            .putExtra("fcm_id", data["fcm_id"])
        // UPDATE_CURRENT replaces the extras if a pending intent with this request code already
        // exists, and IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        notificationManager.notify(notificationId, notification)
    }

    companion object {
        private const val CHANNEL_ID = "nursemagic_notifications"
    }
}
