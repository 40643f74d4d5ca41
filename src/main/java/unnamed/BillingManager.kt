package unnamed

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Task
import com.video.downloader.activity.MainActivity

/** Hears a finished task. */
fun interface TaskCallback {
    fun invoke(task: Task<*>)
}

/**
 * The remove-ads purchase through Play Billing. Its connection listener is
 * MultiTypeDispatcher(11, billing, fetchTask); once the fetch is done (as a TaskCallback) it
 * queries the product named by remote config.
 */
class BillingManager(context: Context) : ConfigProvider, TaskCallback {
    val billingClient: BillingClient = BillingClient.newBuilder(context).build()
    val purchasesState = LiveValue<List<Purchase>>()
    val productDetailsState = LiveValue<Map<String, ProductDetails>>()

    private val productId get() = RemoteConfig.getString("remove_ads_product_id")

    /** The remove-ads product's price with its currency symbol, or null. */
    val symbolizedPrice: String?
        get() = productDetailsState.value?.get(productId)?.oneTimePurchaseOfferDetails?.formattedPrice

    fun hasActivePurchase() = purchasesState.value.orEmpty().any { it.purchaseState == Purchase.PurchaseState.PURCHASED }

    /** Reads the purchases again, connecting first when the client is not connected. */
    fun refreshPurchases() {
        if (billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
            billingClient.startConnection(MultiTypeDispatcher(11, this, null))
            return
        }
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP) { _, list -> purchasesState.update(list) }
    }

    fun queryProducts() {
        billingClient.queryProductDetailsAsync(listOf(productId)) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetailsState.update(list.associateBy { it.productId })
            }
        }
    }

    /** Starts the purchase; without the product's details it refreshes instead. */
    fun launchRemoveAdsFlow(activity: Activity) {
        val details = productDetailsState.value?.get(productId) ?: return refreshPurchases()
        if (billingClient.launchBillingFlow(activity, details).responseCode != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(activity, R.string.message_billing_not_support, Toast.LENGTH_LONG).show()
        }
    }

    override fun getConfig(): Map<String, Any> = mapOf("remove_ads_product_id" to "remove_ads")

    override fun invoke(task: Task<*>) = queryProducts()
}

/** Applies the purchases: an active one suspends the ads and starts the download that waited on the shop. */
class PurchaseObserver(val kind: Int, private val billing: BillingManager, private val activity: MainActivity) : ValueObserver {
    override fun accept(event: Any?) {
        if (!billing.hasActivePurchase()) return
        AppAdsLifecycle.setAdsSuspended(true)
        val item = activity.pendingDownload ?: return
        activity.pendingDownload = null
        activity.startDownload(item, false)
    }
}
