/*
 * Checks the app's Branch use against BranchServer. A launch from a registered link is expected to
 * log that link's title and channel, and a forced new session to send exactly one further v1/open.
 * A completed purchase is expected to send an INITIATE_PURCHASE event and a PURCHASE event,
 * carrying product ID, base plan and purchase token.
 */
package ai.app.nursemagic

import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.PlayStore

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BranchTest : AppHost() {

    @Test
    fun sessionLogsLinkDataAndForcedNewSessionReinitialises() {
        val link = "https://nursemagic.app.link/shift-tips"
        // The dollar signs are escaped because Kotlin would otherwise read them as templates.
        // BranchServer returns this data when an open request carries the link.
        branchServer.registerLink(link, JSONObject().put("\$og_title", "Shift tips").put("\$canonical_identifier", "tips/1").put("~channel", "newsletter"))
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idleUntil { logged("BranchSDK", "Init complete") }
        assertTrue(logged("BranchSDK", "title = Shift tips"))
        assertTrue(logged("BranchSDK", "channel = newsletter"))

        // Counting the requests first lets the assertion see only what the forced new session
        // sent.
        val opens = branchServer.requests.size
        controller.newIntent(Intent(Intent.ACTION_VIEW).putExtra("branch_force_new_session", true))
        idleUntil { logged("BranchSDK", "reInit params") }
        assertEquals("v1/open", branchServer.requests.drop(opens).single())
    }

    @Test
    fun purchaseEventsReachBranch() {
        stockSubscription()
        PlayStore.nextPurchaseGoesThrough = true
        launch()
        bridge.triggerPayment("monthly")
        // The events leave through Branch's own request queue, so the test waits on their count
        // instead of idling once.
        idleUntil { branchServer.events.size == 2 }
        val (initiated, purchased) = branchServer.events
        assertEquals("INITIATE_PURCHASE", initiated.getString("name"))
        assertEquals("nurse_magic_individual_test", initiated.getJSONObject("custom_data").getString("product_id"))
        assertEquals("PURCHASE", purchased.getString("name"))
        assertEquals("monthly", purchased.getJSONObject("custom_data").getString("base_plan_id"))
        assertTrue(purchased.getJSONObject("custom_data").getString("purchase_token").isNotEmpty())
    }
}
