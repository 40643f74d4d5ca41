// Stand-in for Google Play Billing (not served): connects, then answers unpaid (no purchase, no product details).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

/** A purchase; only a test's own call makes one here. */
class Purchase(val products: List<String>, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

/** A product's details; only a test's own call makes them here. */
class ProductDetails(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>)
}

class BillingClient private constructor() {
    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        fun build() = BillingClient()
    }

    private val main = Handler(Looper.getMainLooper())

    var connectionState = ConnectionState.DISCONNECTED
        private set

    /**
     * Unlike the Play Billing library, which binds to the Play Store service and can report a
     * failure code, this stub marks the client connected at once and always posts OK.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
        // Always an empty list, where the real library answers with the purchases the account
        // owns.
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), emptyList()) }
    }

    fun queryProductDetailsAsync(productIds: List<String>, listener: ProductDetailsResponseListener) {
        main.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), emptyList()) }
    }

    /** No store here to pay in. */
    fun launchBillingFlow(activity: Activity, details: ProductDetails) = BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
