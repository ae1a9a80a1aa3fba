/*
 * Robolectric base for the app's tests. RecordingWebView replaces the WebView shadow so that tests
 * can read every script the app evaluated and answer its callbacks. AppHost resets the loopback
 * app server, Branch's network interface and the PlayStore object before each test, then launches
 * MainActivity through an ActivityController. launch must come first: activity, webView, page and
 * bridge are getters that read the current controller. idle runs only work already posted to the
 * main looper, while idleUntil also sleeps so that other threads can finish.
 */
package ai.app.nursemagic

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView

import ai.app.nursemagic.stubs.AppServer
import ai.app.nursemagic.stubs.BranchServer

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails

import io.branch.referral.Branch

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/** Plays the page: keeps every script that the app evaluates, with its callback, for the test to answer. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Every evaluated script in order, including those sent without a callback.
     */
    val scripts = mutableListOf<String>()
    /**
     * Only scripts that came with a callback, kept until answer() replies to them.
     */
    private val pending = mutableListOf<Pair<String, ValueCallback<String>>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        callback?.let { pending.add(script to it) }
    }

    /** Answers what the app asked of the page: window.currentUserId as the page holds it, else null. */
    fun answer(currentUserId: String) {
        // The list is copied and cleared first. A callback that evaluates another script then adds
        // to the fresh list and is answered on the next call, rather than changing the list being
        // iterated.
        val asked = pending.toList()
        pending.clear()
        // A script that mentions window.currentUserId gets the ID as a JSON string literal, in the
        // form evaluateJavascript returns strings: user-42 becomes "user-42" with its quotes.
        // Every other script gets the literal null.
        asked.forEach { (script, callback) ->
            callback.onReceiveValue(if (script.contains("window.currentUserId")) "\"$currentUserId\"" else "null")
        }
    }
}

/** The host: the stand-ins of stubs/ set up as NOTES.md says, then MainActivity launched as Android would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    protected lateinit var appServer: AppServer
    /**
     * JUnit creates a new test instance for each test, so requests and events start empty every
     * time.
     */
    protected val branchServer = BranchServer()
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity get() = controller.get()
    protected val webView get() = activity.findViewById<WebView>(R.id.webview)
    protected val page get() = Shadow.extract<RecordingWebView>(webView)
    /**
     * The object MainActivity registered under AndroidBridge; calling it directly does what page
     * script would do.
     */
    protected val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface

    @Before
    fun startHost() {
        // A new server for each test, on a fresh loopback port, accepting only APP_API_KEY.
        appServer = AppServer(APP_API_KEY)
        // Robolectric creates the application, and with it the Branch instance, before @Before
        // runs, so getInstance finds that instance here.
        Branch.getInstance().setBranchRemoteInterface(branchServer)
        // PlayStore is a single object for the whole process, so without this reset one test's
        // stock or purchase switch would carry into the next test.
        PlayStore.catalogue.clear()
        PlayStore.nextPurchaseGoesThrough = false
    }

    @After
    fun stopHost() {
        appServer.stop()
        // The Branch instance is static and shutDown is not public, so reflection clears it and
        // the next test's application creates a fresh instance.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
    }

    protected fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper and the app's own threads run until the condition holds. */
    protected fun idleUntil(condition: () -> Boolean) {
        // After ten seconds of wall-clock time the check fails the test with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Matches substrings, so a check for Init also accepts "Init complete".
     */
    protected fun logged(tag: String, message: String) =
        ShadowLog.getLogsForTag(tag).any { it.msg.contains(message) }

    /** Puts the app's subscription with a monthly and a yearly base plan in the store's catalogue. */
    protected fun stockSubscription() {
        // The product ID, type and offer tokens (offer-monthly, offer-yearly) are what the billing
        // client matches queries and billing flows against.
        PlayStore.catalogue.add(
            ProductDetails(
                "nurse_magic_individual_test", BillingClient.ProductType.SUBS, "Individual",
                listOf("monthly", "yearly").map { plan ->
                    ProductDetails.SubscriptionOfferDetails(
                        plan, "offer-$plan",
                        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("$9.99", "P1M")))
                    )
                }
            )
        )
    }

    companion object {
        /** The key that MainActivity sends to the mobile API */
        const val APP_API_KEY = "your-secure-api-key-here"
        const val HOME = "https://app.appserver.example/"
    }
}
