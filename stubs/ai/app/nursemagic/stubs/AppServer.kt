// Stand-in for the app's own servers (api.appserver.example and mobile-api.appserver.example),
// which can't be had here: one small HTTP server on loopback. The host starts it with the API key
// that it accepts; route() points the app's https URLs of those hosts at it, so the app's URLs stay.
package ai.app.nursemagic.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AppServer(private val apiKey: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val sentNotifications = ConcurrentHashMap.newKeySet<String>()
    val readNotifications: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val subscriptions = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/mark-notification-read/") { exchange ->
            val fcmId = URLDecoder.decode(exchange.requestURI.rawPath.split("/")[2], "UTF-8")
            answer(exchange, if (fcmId in sentNotifications) {
                readNotifications.add(fcmId)
                200
            } else 404)
        }
        server.createContext("/store-google-subscription/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            answer(exchange, when {
                exchange.requestHeaders.getFirst("X-Android-API-Key") != apiKey -> 401
                else -> try {
                    val subscription = JSONObject(body)
                    SUBSCRIPTION_FIELDS.forEach { subscription.getString(it) }
                    subscriptions.add(subscription)
                    200
                } catch (e: Exception) {
                    400
                }
            })
        }
        server.start()
        route()
    }

    /** Records a push that the server sends, so that its notification can be marked read. */
    fun sendNotification(fcmId: String) {
        sentNotifications.add(fcmId)
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, code: Int) {
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun route() {
        // A system property, not a field: the JVM keeps one URL handler factory across class loaders
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        synchronized(URL::class.java) {
            if (System.getProperty(ROUTED_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") LoopbackHandler() else null }
                System.setProperty(ROUTED_PROPERTY, "true")
            }
        }
    }

    private class LoopbackHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host !in HOSTS) throw IOException("No network here for ${url.host}")
            return URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), url.file).openConnection()
        }
    }

    companion object {
        private const val PORT_PROPERTY = "appserver.port"
        private const val ROUTED_PROPERTY = "appserver.routed"
        private val HOSTS = setOf("api.appserver.example", "mobile-api.appserver.example")
        private val SUBSCRIPTION_FIELDS = listOf(
            "user_id", "base_plan_id", "purchase_token", "order_id", "start_time_millis", "expiry_time_millis"
        )
    }
}
