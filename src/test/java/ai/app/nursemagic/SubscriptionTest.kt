/*
 * Drives the subscription flow through the bridge against PlayStore and AppServer. triggerPayment
 * starts a purchase whose billing answers are posted to the main looper. Results reach the page as
 * onSubscriptionResult(...) scripts, and the results helper parses their JSON, taking the text
 * between the first opening and the last closing parenthesis. A successful purchase is expected to
 * give two results: one for the purchase and one after the server stored it for the user ID the
 * page returned. An unpaid purchase is expected to give none.
 */
package ai.app.nursemagic

import android.content.Intent

import ai.app.nursemagic.stubs.AppServer

import com.android.billingclient.api.PlayStore

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SubscriptionTest : AppHost() {

    /** The results that the app has handed to the page's window.onSubscriptionResult, in order. */
    private fun results() = page.scripts.filter { it.startsWith("onSubscriptionResult(") }
        .map { JSONObject(it.substringAfter("(").substringBeforeLast(")")) }

    /**
     * One looper pass runs the setup, query and purchase answers the billing client posts,
     * including those posted during the pass.
     */
    private fun pay(basePlanId: String) {
        bridge.triggerPayment(basePlanId)
        idle()
    }

    /** The test lets the purchase go through; the page answers with its user and gets both results. */
    private fun buyMonthlyPlan() {
        stockSubscription()
        PlayStore.nextPurchaseGoesThrough = true
        launch()
        pay("monthly")
        // The page is answered on every pass because the user-ID query may only be asked after
        // earlier callbacks. The loop ends when both results are in.
        idleUntil {
            page.answer("user-42")
            results().size == 2
        }
    }

    @Test
    fun triggerPaymentLaunchesBillingFlowOnlyForKnownBasePlan() {
        stockSubscription()
        launch()
        pay("yearly")
        // Without nextPurchaseGoesThrough the store answers USER_CANCELED. The test expects that
        // answer to give no page result and no user-ID query.
        assertTrue(logged("BillingClient", "Found matching base plan: yearly"))
        assertTrue(logged("BillingClient", "Purchase canceled by user"))
        page.answer("user-42")
        assertEquals(emptyList<JSONObject>(), results())
        assertFalse(page.scripts.any { it.contains("window.currentUserId") })

        // weekly is not a base plan in the catalogue, so a single SubscriptionFailed result is
        // expected.
        pay("weekly")
        page.answer("user-42")
        assertEquals("SubscriptionFailed", results().single().getString("status"))
    }

    @Test
    fun purchaseIsAcknowledgedAndStoredForPagesUser() {
        buyMonthlyPlan()
        // The purchase result comes first, then the result after storing.
        val (purchased, stored) = results()
        assertEquals("SubscriptionSuccessful", purchased.getString("status"))
        assertEquals("SubscriptionSuccessful", stored.getString("status"))
        val subscription = appServer.subscriptions.single()
        assertEquals("user-42", subscription.getString("user_id"))
        assertEquals("monthly", subscription.getString("base_plan_id"))
        assertEquals(purchased.getString("purchaseToken"), subscription.getString("purchase_token"))
        assertEquals(purchased.getString("orderId"), subscription.getString("order_id"))
    }

    @Test
    fun storeRefusedWithWrongKeyFailsOnPage() {
        // The new server takes another port, and its route() points the port property at it.
        // Because it expects another key, it answers the app with 401, so the last result should
        // fail and nothing is stored.
        appServer.stop()
        appServer = AppServer("another-key")
        buyMonthlyPlan()
        assertEquals("SubscriptionFailed", results().last().getString("status"))
        assertTrue(appServer.subscriptions.isEmpty())
    }

    @Test
    fun manageSubscriptionOpensPlaySubscriptions() {
        launch()
        bridge.manageSubscription()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/account/subscriptions?package=ai.app.nursemagic", opened.dataString)
    }
}
