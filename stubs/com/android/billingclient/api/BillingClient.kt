// Stand-in for Google Play Billing (the Play billing service can't be had here): only the members
// that the app calls. The store's catalogue is filled by the host; a purchase answers unpaid
// (USER_CANCELED) unless a test's own call sets PlayStore.nextPurchaseGoesThrough.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object PlayStore {
    val catalogue = mutableListOf<ProductDetails>()
    var nextPurchaseGoesThrough = false
    internal val issuedTokens = mutableSetOf<String>()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Always reports OK on the next main-looper pass without binding anything; the real client
     * connects to the Play billing service and can report errors or disconnection.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        mainHandler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = PlayStore.catalogue.filter { details ->
            params.productList.any { it.productId == details.productId && it.productType == details.productType }
        }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), found) }
    }

    /**
     * Shows no purchase screen, unlike the real client, which opens Play's purchase flow and
     * answers only after the user acts. Here the outcome is posted to the listener at once.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val known = params.productDetailsParamsList.all { item ->
            PlayStore.catalogue.any { product -> product.subscriptionOfferDetails.orEmpty().any { it.offerToken == item.offerToken } }
        }
        if (!known || params.productDetailsParamsList.isEmpty()) {
            return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown offer token")
        }
        if (PlayStore.nextPurchaseGoesThrough) {
            PlayStore.nextPurchaseGoesThrough = false
            val token = UUID.randomUUID().toString()
            PlayStore.issuedTokens.add(token)
            val purchase = Purchase(Purchase.PurchaseState.PURCHASED, token, "GPA.$token", System.currentTimeMillis())
            mainHandler.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), mutableListOf(purchase)) }
        } else {
            mainHandler.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null) }
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val result = if (params.purchaseToken in PlayStore.issuedTokens) BillingResult(BillingResponseCode.OK, "")
        else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token")
        mainHandler.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing in this stub, while the real builder's build() throws unless pending
         * purchases were enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val SUBS = "subs"
    }

    companion object {
        /**
         * The context is ignored here; the real builder keeps it to bind to the Play billing
         * service.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val name: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null
) {
    class SubscriptionOfferDetails(val basePlanId: String, val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    data class PricingPhase(val formattedPrice: String, val billingPeriod: String)
    data class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

class Purchase(val purchaseState: Int, val purchaseToken: String, val orderId: String?, val purchaseTime: Long) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
