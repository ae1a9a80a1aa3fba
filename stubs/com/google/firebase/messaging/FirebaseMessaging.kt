// Stand-in for Firebase Cloud Messaging (its tokens need Google Play services, which these machines
// lack): only the members that the app calls. The token is a random id made on first use and kept
// for the process; a push is delivered by the host calling the app's service's onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val issuedToken by lazy { UUID.randomUUID().toString() }
    val topics = mutableSetOf<String>()

    val token: Task<String>
        get() = Tasks.forResult(issuedToken)

    /**
     * Only records the topic in memory, unlike Firebase, which sends a subscription request and
     * completes the task later.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }
        fun getInstance() = shared
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
