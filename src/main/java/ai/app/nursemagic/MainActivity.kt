/*
 * Hosts the app's web site in a full-screen WebView and links it to native push notifications,
 * deep links, Branch attribution events and Google Play subscriptions. Pages call the
 * AndroidBridge object to start a purchase, open subscription management or ask for the push
 * token. Native code answers by evaluating JavaScript that dispatches window events such as
 * subscriptionResult, fcmNotification and fcmTokenReceived. A purchase runs through
 * querySubscriptionDetails, launchSubscriptionPurchase, onPurchasesUpdated, handlePurchase and
 * then sendSubscriptionDataToApi, with the chosen base plan and product details kept in fields
 * between these asynchronous steps. Notification taps arriving in onCreate or onNewIntent decide
 * which page the WebView loads. Network calls run on plain threads and post their results back to
 * the UI thread.
 */
package ai.app.nursemagic

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.LinkProperties

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The activity registers itself as the purchases listener on the billing client, so every purchase
 * outcome started by launchBillingFlow comes back through onPurchasesUpdated.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    /**
     * The product query sets this, and handlePurchase reads it only to log a price phase. It stays
     * null until a query returns at least one product.
     */
    private var cachedProductDetails: ProductDetails? = null
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult. It is cleared after each answer, so no callback is answered twice.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set true only just before loadCustomPage in handleNotificationIntent. loadCustomPage clears
     * it after loading, so later calls only log and skip.
     */
    private var pendingProfileLoad: Boolean = false
    /**
     * Holds the last email passed from the page through setUserEmail. getFCMToken falls back to an
     * empty string while it is null.
     */
    private var userEmail: String? = null
    private val subscriptionProductId = "nurse_magic_individual_test"
    /**
     * Holds the base plan matched by the last successful product query. If a purchase is reported
     * before any plan was matched in this activity instance, the purchase event and the server
     * payload both carry an empty string.
     */
    private var currentBasePlanId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_main)

        // This is asked before setupWebView. On Android 13 and later, the launcher's callback
        // issues the WebView's permission request again once the user answers.
        askNotificationPermission()

        // Pending purchases are allowed on the client, but handlePurchase acts only on the
        // PURCHASED state, so a purchase reported as pending is ignored.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // The connection is opened once, here, and its listener only logs the setup result and any
        // disconnection.
        connectToBillingService()
        val myWebView = findViewById<WebView>(R.id.webview)
        // The WebView is configured before handleNotificationIntent runs, so the first loadUrl
        // already uses the settings, bridge and clients installed there.
        setupWebView(myWebView)

        // Handle initial intent if exists
        handleNotificationIntent(intent)

        // The token is only logged here; the page receives it through getFCMTokenAndNotifyWeb
        // instead.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("FCM", "Token retrieved")
            } else {
                Log.w("FCM", "Failed to get FCM token", task.exception)
            }
        }

        // Every install joins this topic, so a message sent to it reaches all installs.
        FirebaseMessaging.getInstance().subscribeToTopic("allUsers")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) Log.d("FCM", "Subscribed to topic: allUsers")
                else Log.e("FCM", "Failed to subscribe to topic: allUsers", task.exception)
            }


        // The installation ID is only written to the log under this tag.
        FirebaseInstallations.getInstance().id
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val installationId = task.result
                    Log.i("FIAM.Headless", "Installation ID: $installationId")
                } else {
                    Log.e("FIAM.Headless", "Failed to get Installation ID", task.exception)
                }
            }

        // Paired with the unregister in onDestroy. While the activity exists, broadcasts with this
        // action reach the page as an fcmNotification event.
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmReceiver, IntentFilter("FCM_DATA"))

    }

    /**
     * Starts a Branch session on every start and passes the launching intent's data URI, so a link
     * that opened the app can be matched. The callback only logs the link content and its
     * properties.
     */
    public override fun onStart() {
        super.onStart()
        Branch.sessionBuilder(this).withCallback(object : Branch.BranchUniversalReferralInitListener {
            override fun onInitFinished(buo: BranchUniversalObject?, linkProps: LinkProperties?, error: BranchError?) {
                if (error != null) {
                    Log.e("BranchSDK", "Init failed: ${error.message}")
                } else {
                    Log.i("BranchSDK", "Init complete")
                    buo?.let {
                        Log.i("BranchSDK", "title = ${it.title}")
                        Log.i("BranchSDK", "canonicalId = ${it.canonicalIdentifier}")
                        Log.i("BranchSDK", "metadata = ${it.contentMetadata.convertToJson()}")
                    }
                    linkProps?.let {
                        Log.i("BranchSDK", "channel = ${it.channel}")
                        Log.i("BranchSDK", "controlParams = ${it.controlParams}")
                    }

                }
            }
        }).withData(intent?.data).init()

    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("DeepLink", "onNewIntent called with action: ${intent?.action}, data: ${intent?.data}, extras: ${intent?.extras}")
        // setIntent makes later reads of intent, such as the Branch init in onStart, see this new
        // intent instead of the one that created the activity.
        setIntent(intent)
        // The Branch session is reinitialized only when the intent asks for it with this extra;
        // otherwise the existing session stays.
        if (intent?.getBooleanExtra("branch_force_new_session", false) == true) {
            Branch.sessionBuilder(this)
                .withCallback { referringParams, error ->
                    if (error != null) {
                        Log.e("BranchSDK", "reInit error: ${error.message}")
                    } else {
                        Log.i("BranchSDK", "reInit params: $referringParams")
                    }
                }
                .reInit()
        }
        // This runs for every new intent, so any intent that is not a notification tap reloads the
        // home page.
        handleNotificationIntent(intent)
    }

    /**
     * Picks the page to load. A notification tap with a destination extra loads that path; a tap
     * without one, and any other intent, load the home page. For example, extras holding
     * google.message_id, destination "profile" and an fcm_id load the site path /profile and mark
     * that fcm_id as read.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        Log.d("DeepLink", "Handling intent: action=${intent?.action}, data=${intent?.data}")
        Log.d("DeepLink", "Intent extras: ${intent?.extras?.keySet()?.joinToString()}")

        var isFromNotification = false
        intent?.extras?.let { bundle ->
            bundle.keySet().forEach { key ->
                Log.d("DeepLink", "Extra[$key] = ${bundle.get(key)} (type: ${bundle.get(key)?.javaClass?.simpleName})")
            }

            // The google.* keys come with messages delivered by Firebase Cloud Messaging, while
            // FROM_NOTIFICATION is a plain boolean extra. Any one of them marks the intent as a
            // tap.
            isFromNotification = bundle.containsKey("google.message_id") ||
                    bundle.containsKey("google.c.a.c_l") ||
                    bundle.containsKey("google.c.a.e") ||
                    bundle.getBoolean("FROM_NOTIFICATION", false)

            if (isFromNotification) {
                val destination = bundle.getString("destination")
                val fcmId = bundle.getString("fcm_id")
                Log.d("DeepLink", "✨ Notification click detected:")
                Log.d("DeepLink", "   Destination: $destination")
                Log.d("DeepLink", "   FCM ID: $fcmId")

                // Runs on its own thread, so it does not hold up the page load below.
                fcmId?.let { markNotificationAsRead(it) }

                if (destination != null) {
                    Log.d("DeepLink", "🚀 Navigating to destination: $destination")
                    // loadCustomPage loads only while this flag is set, so the flag is raised just
                    // before the call.
                    pendingProfileLoad = true
                    loadCustomPage("/$destination")
                } else {
                    Log.e("DeepLink", "⚠️ No destination found in notification!")
                    loadHomePage()
                }
            }
        }

        // This also covers a null intent or one without extras, since both leave the flag false.
        if (!isFromNotification) {
            Log.d("DeepLink", "Not a notification click, loading homepage")
            loadHomePage()
        }
    }

    /**
     * Reports the tap to the server on a separate thread, because Android forbids network calls on
     * the main thread. The id is URL-encoded so it stays one path segment; for example, a/b is
     * sent as a%2Fb. No body is written, and reading responseCode is what sends the POST. Every
     * outcome, exceptions included, is only logged.
     */
    private fun markNotificationAsRead(fcmId: String) {
        Thread {
            try {
                val encodedFcmId = URLEncoder.encode(fcmId, "UTF-8")
                val endpoint = "https://api.appserver.example/mark-notification-read/$encodedFcmId/"
                val url = URL(endpoint)

                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")

                val responseCode = connection.responseCode
                Log.d("FCM", "Mark as read response: $responseCode for FCM ID: $fcmId")

                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        Log.d("FCM", "Successfully marked notification as read")
                    }
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        Log.e("FCM", "Notification not found")
                    }
                    else -> {
                        Log.e("FCM", "Failed to mark notification as read. Response code: $responseCode")
                    }
                }

                connection.disconnect()
            } catch (e: Exception) {
                Log.e("FCM", "Error marking notification as read: ${e.message}")
            }
        }.start()
    }

    /**
     * Loads the site root followed by page, which must begin with a slash, such as /profile. The
     * flag is cleared after loading so the same request is not loaded twice.
     */
    private fun loadCustomPage(page: String) {
        Log.d("DeepLink", "Loading custom page: $page")
        if (pendingProfileLoad) {
            val webView = findViewById<WebView>(R.id.webview)
            val url = "https://app.appserver.example$page"
            Log.d("DeepLink", "Loading URL: $url")
            webView.loadUrl(url)
            pendingProfileLoad = false
        } else {
            Log.d("DeepLink", "Skipping page load - pendingProfileLoad is false")
        }
    }

    /**
     * Also used when a notification tap has no destination.
     */
    private fun loadHomePage() {
        Log.d("DeepLink", "Loading homepage")
        val webView = findViewById<WebView>(R.id.webview)
        webView.loadUrl("https://app.appserver.example/")
    }

    /**
     * Turns a local FCM_DATA broadcast into a window fcmNotification event whose detail holds the
     * title and body. A missing extra becomes the text null, because toString on a null String?
     * yields "null".
     */
    private val fcmReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "FCM_DATA") {
                val title = intent.getStringExtra("title")
                val body = intent.getStringExtra("body")

                // Values are JSON-quoted so push text cannot break out of the script
                val detail = """
                    {
                        "title": ${JSONObject.quote(title.toString())},
                        "body": ${JSONObject.quote(body.toString())}
                    }
                """.trimIndent()

                findViewById<WebView>(R.id.webview).evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('fcmNotification', { detail: $detail }));",
                    null
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmReceiver)
    }

    /**
     * Starts the single billing connection that every query, purchase launch and acknowledgement
     * uses.
     */
    private fun connectToBillingService() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingClient", "Billing service connected successfully")
                } else {
                    Log.e("BillingClient", "Error setting up billing: ${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("BillingClient", "Billing service disconnected")
            }
        })
    }

    /**
     * Looks up the one subscription product and the offer whose base plan id matches the one the
     * page asked for, then launches the purchase with that offer's token. A non-OK result, an
     * empty list or no matching base plan each report SubscriptionFailed to the page. For example,
     * with base plans monthly and yearly, asking for weekly fails.
     */
    private fun querySubscriptionDetails(basePlanId: String) {
        Log.d("BillingClient", "Querying subscription details for base plan: $basePlanId")

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(subscriptionProductId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            Log.d("BillingClient", "Query response code: ${billingResult.responseCode}")
            Log.d("BillingClient", "Query debug message: ${billingResult.debugMessage}")
            Log.d("BillingClient", "Product details list size: ${productDetailsList.size}")

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                // Only one product was requested, so the first entry is that product.
                val productDetails = productDetailsList[0]
                // Cached before the base plan check, so it is kept even when no plan matches.
                cachedProductDetails = productDetails

                // Several offers can share one base plan; find returns the first match in list
                // order, and that offer's token is used.
                val offerDetail = productDetails.subscriptionOfferDetails?.find {
                    it.basePlanId == basePlanId
                }

                if (offerDetail != null) {
                    Log.d("BillingClient", "Found matching base plan: ${offerDetail.basePlanId}")
                    currentBasePlanId = offerDetail.basePlanId  // Store the base plan ID
                    launchSubscriptionPurchase(productDetails, offerDetail.offerToken)
                } else {
                    Log.e("BillingClient", "No matching base plan found for: $basePlanId")
                    notifyWebView("SubscriptionFailed")
                }
            } else {
                Log.e("BillingClient", "Error fetching subscription details: ${billingResult.debugMessage}")
                notifyWebView("SubscriptionFailed")
            }
        }
    }

    /**
     * Logs an INITIATE_PURCHASE attribution event, then opens the Play purchase sheet for the
     * chosen offer. A launch failure is reported to the page at once. A successful launch reports
     * nothing here, because the outcome arrives later in onPurchasesUpdated.
     */
    private fun launchSubscriptionPurchase(productDetails: ProductDetails, offerToken: String) {
        val bo = BranchUniversalObject()
            .setCanonicalIdentifier("subscription_${productDetails.productId}")
            .setTitle(productDetails.name)
            .setContentDescription("Acme Premium Subscription")


        BranchEvent(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE)
            .addCustomDataProperty("product_id", productDetails.productId)
            .addContentItems(bo)
            .logEvent(this)

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        val billingResult = billingClient.launchBillingFlow(this, billingFlowParams)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClient", "Failed to launch billing flow: ${billingResult.debugMessage}")
            notifyWebView("SubscriptionFailed")
        }
    }

    /**
     * An OK result with a null list falls through to the failure log. Neither cancellation nor
     * failure notifies the page.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("BillingClient", "Purchase canceled by user")
        } else {
            Log.e("BillingClient", "Purchase failed: ${billingResult.debugMessage}")
        }
    }

    /**
     * Acts only on purchases in the PURCHASED state. It logs a PURCHASE attribution event and
     * acknowledges the purchase. After an OK acknowledgement, it sends the subscription to the
     * server and tells the page. A non-OK acknowledgement ends the callback without notifying the
     * page.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Log.d("BillingClient", "Purchase successful")
            // For a subscription product, oneTimePurchaseOfferDetails is null, so this falls back
            // to the first pricing phase of the first offer. The value is only logged.
            val pricePhase = cachedProductDetails?.oneTimePurchaseOfferDetails
                ?: cachedProductDetails?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
            Log.d("pricePhase","Purchase successful: ${pricePhase}")
            val bo = BranchUniversalObject()
                .setCanonicalIdentifier("subscription_${subscriptionProductId}")
                .setTitle("Acme Subscription")
                .setContentDescription("Acme Premium Subscription")
            Log.d("buo","Purchase successful: ${bo}")

            // The product id, base plan and purchase fields come from the activity's fields and
            // the Purchase itself, not from cachedProductDetails.
            BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                .addCustomDataProperty("product_id", subscriptionProductId)
                .addCustomDataProperty("base_plan_id", currentBasePlanId)
                .addCustomDataProperty("purchase_token", purchase.purchaseToken)
                .addCustomDataProperty("order_id", purchase.orderId ?: "")
                .addCustomDataProperty("purchase_time", purchase.purchaseTime.toString())
                .addContentItems(bo)
                .logEvent(this)


            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // The server update starts only inside this callback, so a purchase that is not
            // acknowledged is never sent to the API.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { ackBillingResult ->
                if (ackBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingClient", "Purchase acknowledged")

                    // The 30L keeps the product a Long. The result, 2,592,000,000 ms, is above
                    // Int's maximum of 2,147,483,647 and would overflow in Int arithmetic.
                    val thirtyDaysInMillis = 30L * 24 * 60 * 60 * 1000

                    Log.d("BillingClient", "Using stored Base Plan ID: $currentBasePlanId")

                    // The expiry is computed locally as the time of acknowledgement plus 30 days;
                    // it is not read from the purchase.
                    sendSubscriptionDataToApi(
                        purchaseToken = purchase.purchaseToken,
                        orderId = purchase.orderId,
                        basePlanId = currentBasePlanId,
                        startTimeMillis = purchase.purchaseTime,  // Using the actual purchase time
                        expiryTimeMillis = System.currentTimeMillis() + thirtyDaysInMillis  // 30 days from now
                    )
                    // This result carries the token and order id. sendSubscriptionDataToApi later
                    // sends a second result, without them, once the server answers.
                    notifyWebView("SubscriptionSuccessful", purchase)
                }
            }
        }
    }

    /**
     * Reads the page's user id, then posts the purchase fields as JSON to the server from a worker
     * thread. Every value, the millis included, is sent as a JSON string. The response maps to
     * SubscriptionSuccessful for 200, SubscriptionFailed for 401 or any other code, and
     * SubscriptionError when the request throws.
     */
    private fun sendSubscriptionDataToApi(
        purchaseToken: String,
        orderId: String?,
        basePlanId: String,
        startTimeMillis: Long,
        expiryTimeMillis: Long
    ) {
        // The user id is read with evaluateJavascript, which must run on the WebView's UI thread,
        // so the whole sequence starts there.
        runOnUiThread {
            val endpoint = "https://mobile-api.appserver.example/store-google-subscription/"
            val secureApiKey = "your-secure-api-key-here"

            getCurrentUserId { userId ->
                Thread {
                    try {
                        val url = URL(endpoint)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("X-Android-API-Key", secureApiKey)
                        connection.doOutput = true

                        val payload = """
                        {
                            "user_id": "$userId",
                            "base_plan_id": "$basePlanId",
                            "purchase_token": "$purchaseToken",
                            "order_id": "${orderId ?: ""}",
                            "start_time_millis": "$startTimeMillis",
                            "expiry_time_millis": "$expiryTimeMillis"
                        }
                        """.trimIndent()

                        val outputStream = connection.outputStream
                        outputStream.write(payload.toByteArray())
                        outputStream.flush()
                        outputStream.close()

                        // Reading responseCode completes the request and waits for the server's
                        // answer.
                        val responseCode = connection.responseCode


                        // The outcome is handled back on the UI thread, where the WebView may be
                        // touched.
                        runOnUiThread {
                            when (responseCode) {
                                HttpURLConnection.HTTP_OK -> {
                                    Log.d("BillingClient", "Subscription data sent successfully")
                                    notifyWebView("SubscriptionSuccessful")
                                }
                                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                    Log.e("BillingClient", "API key authentication failed")
                                    notifyWebView("SubscriptionFailed")
                                }
                                else -> {
                                    Log.e("BillingClient", "Failed to send subscription data: $responseCode")
                                    notifyWebView("SubscriptionFailed")
                                }
                            }
                        }

                        connection.disconnect()

                    } catch (e: Exception) {
                        Log.e("BillingClient", "Error sending subscription data: ${e.message}")


                        runOnUiThread {

                            notifyWebView("SubscriptionError")
                        }
                    }
                }.start()
            }
        }
    }

    /**
     * evaluateJavascript hands back its result JSON-encoded, so a string id abc arrives as "abc"
     * and trim removes the quotes. A missing id arrives as two quotes and becomes an empty string.
     * A numeric id such as 42 arrives without quotes.
     */
    private fun getCurrentUserId(callback: (String) -> Unit) {
        val webView = findViewById<WebView>(R.id.webview)
        webView.evaluateJavascript(
            "(function() { return window.currentUserId || ''; })();"
        ) { userId ->
            callback(userId.trim('"'))
        }
    }


    /**
     * Reports a subscription status to the page as the argument of window.onSubscriptionResult,
     * which re-dispatches it as a subscriptionResult event. The status is SubscriptionSuccessful,
     * SubscriptionFailed or SubscriptionError. purchaseToken and orderId are empty strings when no
     * purchase is given.
     */
    private fun notifyWebView(status: String, purchase: Purchase? = null) {
        runOnUiThread {
            val webView = findViewById<WebView>(R.id.webview)
            val purchaseToken = purchase?.purchaseToken ?: ""
            val orderId = purchase?.orderId ?: ""

            val jsonMessage = """
            {
                "status": "$status",
                "purchaseToken": "$purchaseToken",
                "orderId": "$orderId",
                "timestamp": "${System.currentTimeMillis()}"
            }
        """.trimIndent()

            // If the current page lacks the handler, it is defined first. The call is made in this
            // evaluation's callback, so it runs only after the definition.
            webView.evaluateJavascript("""
                if (!window.onSubscriptionResult) {
                    window.onSubscriptionResult = function(result) {
                        console.log('Subscription result received:', result);
                        const event = new CustomEvent('subscriptionResult', { detail: result });
                        window.dispatchEvent(event);
                    };
                }
            """) {
                webView.evaluateJavascript("onSubscriptionResult($jsonMessage);", null)
            }
        }
    }

    /**
     * Opens Play's subscription list for this package. If no activity can handle the view intent,
     * startActivity throws and the error is only logged.
     */
    private fun openSubscriptionManagement() {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?package=ai.app.nursemagic")
            )
            startActivity(intent)
            Log.d("BillingClient", "Opening Google Play Subscription Management")
        } catch (e: Exception) {
            Log.e("BillingClient", "Failed to open subscription management: ${e.message}")
        }
    }

    /**
     * Turns on JavaScript, DOM storage, file and content access and autoplay without a gesture. It
     * then installs the bridge and both clients, and starts the runtime permission request for the
     * page's media and storage needs.
     */
    private fun setupWebView(myWebView: WebView) {
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess = true
        myWebView.settings.mediaPlaybackRequiresUserGesture = false
        myWebView.settings.domStorageEnabled = true

        requestPermissions()

        // This runs before any page is loaded, and each page load replaces the window object, so
        // onPageFinished and notifyWebView define the handler again.
        myWebView.evaluateJavascript("""
            window.onSubscriptionResult = function(result) {
                console.log('Subscription result received:', result);
                const event = new CustomEvent('subscriptionResult', { detail: result });
                window.dispatchEvent(event);
            };
        """, null)

        // Pages reach WebAppInterface's annotated methods as window.AndroidBridge.
        myWebView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")

        myWebView.webViewClient = object : WebViewClient() {
            // Returns true when the app handles the URL itself and false to let the WebView load
            // it. Custom app links go to an external intent. Main-frame http and https navigations
            // to anything other than the site's own host over https go to an outside app. For
            // example, an http link to the site's own host is still sent out, while a subframe on
            // another host loads inside.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                Log.d("WebView", "Loading URL: $url")
                if (url.startsWith("android-app://ai.app.nursemagic") ||
                    url.startsWith("nursemagic://")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        // On failure this falls through; a custom scheme is neither http nor
                        // https, so the method returns false.
                        Log.e("WebView", "Error handling deep link: ${e.message}")
                    }
                }
                // Pages outside the app's own site open in the browser, where AndroidBridge can't reach them
                val scheme = request.url.scheme
                if (request.isForMainFrame && (scheme == "http" || scheme == "https") &&
                    !(scheme == "https" && request.url.host == "app.appserver.example")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    } catch (e: Exception) {
                        Log.e("WebView", "Error opening outside link: ${e.message}")
                    }
                    return true
                }
                return false
            }

            // Redefines the result handler on every finished page, because the previous page's
            // window object is gone.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                view.evaluateJavascript("""
            window.onSubscriptionResult = function(result) {
                console.log('Subscription result received:', result);
                const event = new CustomEvent('subscriptionResult', { detail: result });
                window.dispatchEvent(event);
            };
        """, null)
                Log.d("WebView", "Page loaded: $url")
                // Passes the full URL, but pendingProfileLoad was already cleared when the
                // notification page was loaded, so this normally only logs a skip.
                loadCustomPage(url)
            }
        }

        myWebView.webChromeClient = object : WebChromeClient() {
            // Forwards page console output to logcat with its source and line. Returning true
            // marks the message as handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebViewConsole",
                    "${consoleMessage.message()} [${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}]")
                return true
            }

            // Grants every resource asked for, such as camera or microphone, but only to pages
            // served over https from the app's own host. Every other origin is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    val origin = request.origin
                    if (origin != null && origin.scheme == "https" && origin.host == "app.appserver.example") {
                        request.grant(request.resources)
                    } else {
                        Log.w("WebView", "Denied permission request from origin: $origin")
                        request.deny()
                    }
                }
            }

            // Keeps the WebView's callback until onActivityResult answers it. If the chooser
            // intent cannot be started, the callback is answered with null and cleared at once, so
            // the page is not left waiting on it.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                this@MainActivity.filePathCallback = filePathCallback
                try {
                    val intent = fileChooserParams.createIntent()
                    startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE)
                } catch (e: Exception) {
                    filePathCallback.onReceiveValue(null)
                    this@MainActivity.filePathCallback = null
                    return false
                }
                return true
            }
        }
    }

    /**
     * Asks once for microphone, camera and storage under request code 1, which
     * onRequestPermissionsResult checks. Below API 23 permissions are granted at install, so
     * nothing is asked.
     */
    private fun requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // all is true for an empty array, which is what an interrupted request delivers, so
            // that case is logged as all granted.
            val allPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allPermissionsGranted) {
                Log.d("Permissions", "All permissions granted")
            } else {
                Log.d("Permissions", "Some permissions denied")
            }
        }
    }

    /**
     * Answers the stored file-chooser callback. A single pick arrives as dataString, several picks
     * as clipData, and a cancelled or empty result as null. When both are present, the single
     * dataString wins.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            val results = if (resultCode == RESULT_OK) {
                when {
                    data?.dataString != null -> arrayOf(Uri.parse(data.dataString))
                    data?.clipData != null -> {
                        val clipData = data.clipData!!
                        Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    }
                    else -> null
                }
            } else null
            // Cleared after answering, so a later result cannot reach a callback the WebView
            // already received.
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Log.d("FCM", "Notification permission granted")
        } else {
            Log.w("FCM", "Notification permission denied")
        }
        // Android takes one permission request at a time: the WebView's waited for this one
        requestPermissions()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13; on earlier versions this
     * does nothing.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("FCM", "Notification permission already granted")
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Fetches the push token and sends it, with the email, to the page as an fcmTokenReceived
     * event. A failed fetch is only logged, and the page gets no event.
     */
    private fun getFCMTokenAndNotifyWeb(email: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d("FCM", "Token retrieved for email: $email")


                val jsonMessage = """
                    {
                        "fcmToken": "$token",
                        "email": "$email"
                    }
                """


                // Bridge methods call this from a non-UI thread, and the WebView may only be
                // touched on its UI thread, so the dispatch is posted there.
                runOnUiThread {
                    val webView = findViewById<WebView>(R.id.webview)
                    Log.d("WebApp", "Sending FCM token back to web app")
                    webView.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('fcmTokenReceived', { detail: $jsonMessage }));",
                        { result -> Log.d("WebApp", "JavaScript evaluation result: $result") }
                    )
                }
            } else {
                Log.e("FCM", "Failed to get FCM token", task.exception)
            }
        }
    }

    /**
     * Page script calls these methods on a WebView background thread, so the ones that touch
     * billing or start activities post their work to the UI thread.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun triggerPayment(basePlanId: String) {
            Log.d("WebAppInterface", "Payment trigger received from WebView for plan: $basePlanId")
            runOnUiThread {
                querySubscriptionDetails(basePlanId)
            }
        }

        @JavascriptInterface
        fun manageSubscription() {
            Log.d("WebAppInterface", "Manage subscription trigger received from WebView")
            runOnUiThread {
                openSubscriptionManagement()
            }
        }

        @JavascriptInterface
        fun setUserEmail(email: String) {
            Log.d("WebApp", "Email received from web: $email")
            // Written on the bridge thread; getFCMToken reads it later to repeat the token send.
            userEmail = email
            getFCMTokenAndNotifyWeb(email)
        }

        @JavascriptInterface
        fun getFCMToken() {
            Log.d("WebApp", "FCM token requested from web")
            getFCMTokenAndNotifyWeb(userEmail ?: "")
        }
    }

    companion object {
        /**
         * Shares the value 1 with the permission request code without clashing, because file
         * results arrive in onActivityResult and permission results in onRequestPermissionsResult.
         */
        private const val FILE_CHOOSER_RESULT_CODE = 1
    }
}
