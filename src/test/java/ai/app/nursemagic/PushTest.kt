/*
 * Tests push handling. Intents carrying a destination are expected to load that path under HOME
 * and mark their fcm_id read on AppServer. A message given to NurseMagicMessagingService is
 * expected to reach the page as an fcmNotification event, and the tap intent of its system
 * notification to open the destination. The FCM token is expected to reach the page together with
 * the email the page set.
 */
package ai.app.nursemagic

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppHost() {

    @Test
    fun notificationTapMarksItReadAndOpensItsDestination() {
        // AppServer answers 404 to marking an ID it never sent, so the ID is registered first.
        appServer.sendNotification("n-1")
        launch(Intent(Intent.ACTION_MAIN).putExtra("FROM_NOTIFICATION", true).putExtra("destination", "shifts").putExtra("fcm_id", "n-1"))
        assertEquals("https://app.appserver.example/shifts", shadowOf(webView).lastLoadedUrl)
        idleUntil { "n-1" in appServer.readNotifications }

        // A push intent without a destination is expected to bring the WebView back to HOME.
        controller.newIntent(Intent().putExtra("google.message_id", "m-2"))
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)

        // The space checks that the ID survives URL encoding on its way into the mark-read path,
        // which AppServer decodes.
        appServer.sendNotification("n 3")
        controller.newIntent(Intent().putExtra("google.message_id", "m-3").putExtra("destination", "profile").putExtra("fcm_id", "n 3"))
        assertEquals("https://app.appserver.example/profile", shadowOf(webView).lastLoadedUrl)
        idleUntil { "n 3" in appServer.readNotifications }
    }

    @Test
    fun pushReachesPageAndItsNotificationOpensDestination() {
        launch()
        // The quotes in the title check that the page event escapes it as JSON, in the same form
        // JSONObject.quote gives.
        val title = "Shift \"B\" open"
        Robolectric.buildService(NurseMagicMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("destination" to "shifts/7", "fcm_id" to "n-9"), RemoteMessage.Notification(title, "Tap to apply")))
        // LocalBroadcastManager delivers through the main looper, so idle must run before the
        // receiver's script exists.
        idle()
        val event = page.scripts.last()
        assertTrue(event.startsWith("window.dispatchEvent(new CustomEvent('fcmNotification'"))
        assertTrue(event.contains("\"title\": ${JSONObject.quote(title)}"))
        assertTrue(event.contains("\"body\": \"Tap to apply\""))

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // savedIntent is the Intent inside the notification's PendingIntent, so delivering it with
        // newIntent does what a tap would.
        val tap = shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent
        controller.newIntent(tap)
        assertEquals("https://app.appserver.example/shifts/7", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pushTokenGoesToPageWithUsersEmail() {
        launch()
        val token = FirebaseMessaging.getInstance().token.result
        bridge.setUserEmail("nurse@example.com")
        idle()
        bridge.getFCMToken()
        idle()
        val sent = page.scripts.filter { it.contains("fcmTokenReceived") }
        // Two scripts are expected, one after setUserEmail and one for getFCMToken, and both carry
        // the same token and email.
        assertEquals(2, sent.size)
        sent.forEach {
            assertTrue(it.contains("\"fcmToken\": \"$token\""))
            assertTrue(it.contains("\"email\": \"nurse@example.com\""))
        }
    }
}
