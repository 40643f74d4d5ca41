/*
 * Checks the app's startup services under Robolectric: remote-config defaults and fetches, consent
 * and ad SDK start-up in AppAdsLifecycle, gating of interstitial and app-open ads, billing state
 * and the shop dialog, the review request, and the enter counter kept on resume. Most tests launch
 * MainActivity and idle the main looper so posted work runs. They then inspect static state in
 * AppAdsLifecycle, ConsentManager or AdTestDevices, or the log lines the ad manager writes.
 * AppAdsLifecycle keeps its flags and bypass list in static fields, so reset clears them before
 * each test and clear empties the list afterwards.
 */
package unnamed

import android.os.Looper
import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.video.downloader.activity.LoginActivity
import com.video.downloader.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Runs every task already posted to the main looper, so callbacks queued by launch or a fetch
     * complete before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Whether the ad manager was asked for the slot's ad (asking one with none loaded starts a load). */
    private fun adAsked(slot: String) = ShadowLog.getLogs().any { it.msg.startsWith("ad $slot not loaded") }

    @Before
    fun reset() {
        AppAdsLifecycle.initialized.set(false)
        AppAdsLifecycle.adsSuspended.set(false)
        AppAdsLifecycle.gateBypassActivities.clear()
    }

    @After
    fun clear() = AppAdsLifecycle.gateBypassActivities.clear()

    @Test
    fun launchReadsDefaultsAndFetchedValuesReachProviders() {
        launch()
        // These values come from the remote-config defaults read at launch, for example 10 free
        // daily downloads.
        assertEquals(10L, RemoteConfig.getLong("free_daily_download"))
        assertTrue(RemoteConfig.getString("tw_req_headers").isNotEmpty())
        assertTrue(RemoteConfig.getString("ads_mediation_config").contains("mediation"))
        assertEquals("remove_ads", RemoteConfig.getString("remove_ads_product_id"))
        // consent answered (no form here), so the ad SDK was started
        assertTrue(AppAdsLifecycle.initialized.get())

        val config = Firebase.remoteConfig
        config.setDefaultsAsync(mapOf("ads_mediation_config" to """{"mediation":"max","unit":"u1"}"""))
        // The completion listener copies ads_mediation_config into adsMediationConfig when the
        // JSON has a mediation key.
        config.fetch(0L).addOnCompleteListener(RemoteConfigListener(config))
        idle()
        assertEquals(mapOf("mediation" to "max", "unit" to "u1"), AppAdsLifecycle.adsMediationConfig.toMap())

        // without "mediation" the remote map is ignored
        config.setDefaultsAsync(mapOf("ads_mediation_config" to """{"unit":"u2"}"""))
        config.fetch(0L).addOnCompleteListener(RemoteConfigListener(config))
        idle()
        assertEquals("u1", AppAdsLifecycle.adsMediationConfig["unit"])
    }

    @Test
    fun interstitialWithNoAdRunsContentAndPendingActionsAskTheManager() {
        val activity = launch()
        var shown = 0
        ShadowLog.clear()
        // Without a bypass entry for the activity, the content runs at once and the ad manager is
        // never asked.
        AppAdsLifecycle.showInterstitialAd(activity, "home") { shown++ }
        idle()
        assertEquals(1, shown)
        assertFalse(adAsked("interstitial"))

        // With MainActivity on the bypass list, the ad manager is asked, finds no ad loaded, and
        // the content still runs.
        AppAdsLifecycle.gateBypassActivities.add(MainActivity::class.java.name)
        AppAdsLifecycle.showInterstitialAd(activity, "home") { shown++ }
        idle()
        assertEquals(2, shown)
        assertTrue(adAsked("interstitial"))
    }

    @Test
    fun activePurchaseSuspendsAdsAndContentStillRuns() {
        val activity = launch()
        val billing = activity.billingManager!!
        assertFalse(billing.hasActivePurchase())
        // A purchased remove_ads sets adsSuspended, and after that even a bypassed activity runs
        // its content without asking for an ad.
        billing.purchasesState.update(listOf(Purchase(listOf("remove_ads"), Purchase.PurchaseState.PURCHASED)))
        idle()
        assertTrue(AppAdsLifecycle.adsSuspended.get())

        ShadowLog.clear()
        AppAdsLifecycle.gateBypassActivities.add(MainActivity::class.java.name)
        var shown = 0
        AppAdsLifecycle.showInterstitialAd(activity, "home") { shown++ }
        idle()
        assertEquals(1, shown)
        assertFalse(adAsked("interstitial"))
    }

    @Test
    fun shopWithoutProductsTellsNotSupportedAndRefreshesPurchases() {
        val activity = launch()
        val billing = activity.billingManager!!
        assertTrue(billing.productDetailsState.value!!.isEmpty())
        billing.purchasesState.update(null)
        // With no product details, opening the shop shows the not-supported toast, turns purchases
        // from null into an empty list and adds no DialogShop.
        activity.openShopDialog(null)
        idle()
        assertEquals(activity.getString(R.string.message_billing_not_support), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Purchase>(), billing.purchasesState.value)
        assertNull(activity.supportFragmentManager.findFragmentByTag("DialogShop"))

        val offer = ProductDetails.OneTimePurchaseOfferDetails("$1.99")
        // Once one product detail exists, the same call opens ShopDialog.
        billing.productDetailsState.update(mapOf("remove_ads" to ProductDetails("remove_ads", offer)))
        activity.openShopDialog(null)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("DialogShop") is ShopDialog)
    }

    @Test
    fun reviewRequestWithoutStoreLeavesReviewInfoUnset() {
        AnalyticsHelper.appOpenCount = 1L // this launch is the second open: the review is requested
        val activity = launch()
        val helper = activity.reviewHelper!!
        assertTrue(helper.reviewManager!!.target is ReviewService)
        assertNull(helper.reviewInfo)
        // With no store to answer, reviewInfo stays null, and the log line is matched word for
        // word.
        assertTrue(ShadowLog.getLogs().any { it.msg == "requestReviewFlow true , false" })
    }

    @Test
    fun consentUpdateAtLaunchStartsTheAds() {
        // The consent stand-in answers as a region with no form, so the launch's update allows ads.
        AppAdsLifecycle.initialized.set(false)
        launch()
        idle()
        assertTrue(ConsentManager.canRequestAds())
        assertTrue(AppAdsLifecycle.initialized.get())
    }

    @Test
    fun appOpenAdAskedWithoutConsentIsDropped() {
        val activity = launch()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2)) // the launch's own requests, asked before the SDK was up
        val consent = ConsentManager.consentInformation
        // Consent is reset and the SDK flag cleared, so the app-open request arrives while ads
        // can't be requested; both are then restored to check that idling does not replay it.
        consent.reset()
        AppAdsLifecycle.initialized.set(false)
        AppAdsLifecycle.showAppOpenAd(activity)
        // Consent comes back and the SDK is up: a request kept from before would ask for the ad now.
        consent.requestConsentInfoUpdate(activity, ConsentManager.consentRequestParams, {}, {})
        AppAdsLifecycle.initialized.set(true)
        ShadowLog.clear()
        looper.idleFor(Duration.ofSeconds(2))
        assertFalse(adAsked("app_open"))
    }

    @Test
    fun fetchCompletionRegistersActivityAndReadsTestDevices() {
        val config = Firebase.remoteConfig
        try {
            // A JSON array is read as its elements; a plain string is split on commas without
            // trimming, so "c, d" gives "c" and " d".
            config.setDefaultsAsync(mapOf("dev_device_ids" to """["a","b"]"""))
            AdTestDevices.ids.clear()
            val activity = launch()
            assertEquals(listOf("a", "b"), AdTestDevices.ids)

            config.setDefaultsAsync(mapOf("dev_device_ids" to "c, d"))
            AdTestDevices.ids.clear()
            AdsManager.instance.currentActivity = null
            // Kind 25 over the activity handles fetch completion: it registers the activity with
            // AdsManager and reads the test device ids again.
            MultiTypeDispatcher(activity, 25).onComplete(Tasks.forResult(true))
            assertSame(activity, AdsManager.instance.currentActivity)
            assertEquals(listOf("c", " d"), AdTestDevices.ids)
        } finally {
            config.setDefaultsAsync(mapOf("dev_device_ids" to ""))
        }
    }

    @Test
    fun mainResumesCountEntersExceptAfterAnAdAndDestroyEndsBilling() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Reads the stored counter, or -1 if it is absent.
        val enters = { AppAdsLifecycle.preferences.getLong("app_enter_count", -1) }
        val first = enters()
        controller.pause().resume()
        assertEquals(first + 1, enters())

        controller.pause()
        // A pause reported for a different activity leaves the next MainActivity resume uncounted,
        // as after an ad; the plain resume after it counts again.
        AppAdsLifecycle.onActivityPaused(Robolectric.buildActivity(LoginActivity::class.java).get())
        controller.resume()
        assertEquals(first + 1, enters())
        controller.pause().resume()
        assertEquals(first + 2, enters())

        val billing = controller.get().billingManager!!.billingClient
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.connectionState)
        // Destroying the activity closes its billing client.
        controller.pause().stop().destroy()
        assertEquals(BillingClient.ConnectionState.CLOSED, billing.connectionState)
    }
}
