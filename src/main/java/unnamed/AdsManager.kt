/*
 * Keeps at most one loaded ad per slot or placement key in memory. It loads ads through the Google
 * Mobile Ads SDK only when consent allows and ads are not suspended, and shows them on request.
 * Full-screen slots (interstitial, app open and rewarded) are all loaded and shown as
 * InterstitialAd. A shown full-screen ad is removed from the map and reloaded after dismissal, so
 * each loaded ad is shown at most once. Native ads are drawn into a NativeAdView and tracked in
 * slots until release. Each loaded key is pushed to LiveData observers.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.video.downloader.activity.MainActivity

/**
 * Loads each slot's ad once consent allows and shows it when asked; when none is loaded, the
 * content callback runs instead.
 */
class AdsManager(context: Context) {
    /**
     * The application context is kept because the manager outlives activities.
     */
    private val context = context.applicationContext
    /**
     * Set by registerActivity; showRewarded and AppEnterTask fall back on it when they have no
     * activity.
     */
    var currentActivity: Activity? = null
    private var placement = ""
    private var started = false
    /**
     * Stays 0 until the first onAppPaused, so showResumeAd does nothing on the first launch.
     */
    private var pausedAt = 0L
    /**
     * Holds InterstitialAd or NativeAd values by key; while a key is present, load refuses to load
     * that key again.
     */
    private val ads = HashMap<String, Any>()
    /**
     * Keys with a request in flight; a duplicate add returns false, which stops a second
     * concurrent load.
     */
    private val loading = HashSet<String>()
    private val slots = HashMap<String, AdSlot>()
    /**
     * Maps a unit to its click count; it stays empty until onRemoteConfigChanged parses the JSON.
     */
    private var thresholds: Map<String, Any?> = emptyMap()

    /** Carries the placement of each ad loaded, for screens waiting to show one. */
    private val events = MutableLiveData<Any?>()

    /** A native ad shown in a container. */
    class AdSlot(private val view: View) {
        fun getView(): View = view
    }

    /** Starts the ad SDK once, if consent allows; AppAdsLifecycle is initialized when it is up. */
    fun initialize(context: Context = this.context) {
        // started is set before the SDK finishes, so a repeated call returns at once. Without
        // consent nothing is set, and a later call can try again.
        if (started || !ConsentManager.canRequestAds()) return
        started = true
        MobileAds.initialize(context) {
            // onAppResumed checks this flag before it preloads.
            AppAdsLifecycle.initialized.set(true)
            preload()
        }
    }

    fun registerActivity(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Default values for the remote-config keys the getters below read, such as 30000 ms between
     * interstitials.
     */
    fun getExtraParams(): Map<String, Any?> = mapOf(
        "ads_inter_enabled" to true,
        "ads_native_enabled" to true,
        "ads_main_enabled" to true,
        "ads_rewarded_enabled" to false,
        "ads_inter_min_actions" to 0L,
        "ads_inter_interval_ms" to 30000L,
        "ads_app_open_interval_ms" to 15000L,
        "ads_rewarded_interval_ms" to 15000L,
        // unit -> the click count it needs before an interstitial shows
        "ads_inter_click_thresholds" to "{}"
    )

    fun onRemoteConfigChanged(fetched: Boolean) {
        // Missing or malformed JSON gives an empty map instead of an exception, which leaves every
        // unit's threshold at 0.
        thresholds = runCatching { JsonUtils.parseMap(RemoteConfig.getString("ads_inter_click_thresholds")) }
            .getOrDefault(emptyMap())
        // The set is replaced, not merged, so it ends up holding exactly the units named in the
        // JSON.
        AppAdsLifecycle.interstitialAdUnits.run { clear(); addAll(thresholds.keys) }
    }

    fun findAd(placement: String): AdSlot? = slots[placement]

    fun setPlacement(placement: String) {
        this.placement = placement
    }

    fun isNativeEnabled() = RemoteConfig.getBoolean("ads_native_enabled")

    fun isMainAdEnabled() = RemoteConfig.getBoolean("ads_main_enabled")

    fun isRewardedEnabled() = RemoteConfig.getBoolean("ads_rewarded_enabled")

    fun canShowInterstitial() = RemoteConfig.getBoolean("ads_inter_enabled")

    /**
     * showFullScreen removes the ad before showing it, so this turns false while that ad is on
     * screen.
     */
    fun isInterstitialAvailable() = ads[INTER] is InterstitialAd

    fun interstitialMinCount() = RemoteConfig.getLong("ads_inter_min_actions")

    fun interstitialInterval() = RemoteConfig.getLong("ads_inter_interval_ms")

    fun appOpenInterval() = RemoteConfig.getLong("ads_app_open_interval_ms")

    fun rewardedInterval() = RemoteConfig.getLong("ads_rewarded_interval_ms")

    /**
     * A missing unit or a non-numeric value gives 0; a JSON value 3 gives 3L.
     */
    fun clickThreshold(unit: String) = (thresholds[unit] as? Number)?.toLong() ?: 0L

    /** Loads the ad of a slot unless it is loaded or loading; the unit id comes from AdUnitConfig. */
    fun load(context: Context, placement: String, unitId: String?, fullScreen: Boolean) {
        // loading.add is checked last, so a key is marked as loading only when every other check
        // passed; a refused load never leaves a key stuck in loading.
        if (unitId == null || ads.containsKey(placement) || !ConsentManager.canRequestAds() ||
            AppAdsLifecycle.adsSuspended.get() || !loading.add(placement)) return
        val request = AdRequest(AdTestDevices.ids)
        // App-open and rewarded slots also take this branch, so they are loaded as interstitials
        // too.
        if (fullScreen) InterstitialAd.load(context, unitId, request, Loaded(placement))
        else NativeAd.load(context, unitId, request, Loaded(placement))
    }

    /**
     * One callback class serves both kinds, with T being InterstitialAd or NativeAd.
     */
    private inner class Loaded<T : Any>(val placement: String) : AdLoadCallback<T>() {
        override fun onAdLoaded(ad: T) {
            loading.remove(placement)
            ads[placement] = ad
            // Observers get the key just loaded; LiveData.setValue must run on the main thread.
            events.value = placement
        }

        /**
         * A failure only clears the loading mark, so the next load call for this key retries.
         */
        override fun onAdFailedToLoad(error: LoadAdError) {
            loading.remove(placement)
            LogUtils.log("ad $placement not loaded: ${error.code} ${error.message}")
        }
    }

    /**
     * Native placements are not preloaded; each one loads on its first showNative.
     */
    private fun preload() {
        load(context, INTER, AdUnitConfig.units[INTER], true)
        load(context, APP_OPEN, AdUnitConfig.units[APP_OPEN], true)
        if (isRewardedEnabled()) load(context, REWARDED, AdUnitConfig.units[REWARDED], true)
    }

    fun showMainAd(activity: MainActivity) = preload()

    /** Shows a loaded native ad of the placement in the container, else loads one for next time. */
    fun showNative(context: Context, placement: String, container: ViewGroup, replace: Boolean,
                   @Suppress("UNUSED_PARAMETER") options: Any?, onShow: UnitCallback, onClick: ClickCallback) {
        val ad = ads[placement] as? NativeAd
            ?: return load(context, placement, AdUnitConfig.units[placement] ?: AdUnitConfig.units["native"], false)
        val headline = TextView(context).apply { text = ad.headline }
        val view = NativeAdView(context).apply { addView(headline); headlineView = headline; setNativeAd(ad) }
        view.setOnClickListener { onClick.onAdClicked() }
        // With replace false, the ad view is added beside the container's existing children.
        if (replace) container.removeAllViews()
        container.addView(view)
        // Overwrites any earlier slot of this placement; the earlier view stays in its container
        // and release no longer removes it.
        slots[placement] = AdSlot(view)
        onShow.invoke()
    }

    fun showInterstitial(activity: Activity, placement: String, onShow: UnitCallback, onClosed: UnitCallback,
                         onClick: ClickCallback) = showFullScreen(activity, INTER, placement, onShow, onClosed, onClick)

    fun showRewarded(context: Context, placement: String, contentCallback: Any?, onShow: UnitCallback, onClick: ClickCallback) {
        // With neither an Activity context nor a registered activity, nothing shows and the
        // content callback never runs.
        val activity = context as? Activity ?: currentActivity ?: return
        // A contentCallback that is not a UnitCallback becomes null, so nothing runs when the ad
        // closes.
        showFullScreen(activity, REWARDED, placement, onShow, contentCallback as? UnitCallback, onClick)
    }

    /** Shows the app-open ad when its interval since the last one has passed. */
    fun showAppOpen(activity: Activity) {
        // With a 15000 ms interval and the last ad shown 10000 ms ago, 10000 < 15000 and nothing
        // shows. A last time of 0 always passes.
        if (System.currentTimeMillis() - AppAdsLifecycle.lastAppOpenShowTime < appOpenInterval()) return
        // The time is recorded in onShow, so it changes only when an ad actually appears.
        showFullScreen(activity, APP_OPEN, "app_open", { AppAdsLifecycle.lastAppOpenShowTime = System.currentTimeMillis() }, null, null)
    }

    /** On a return to the app (it was paused before), the app-open ad. */
    fun showResumeAd(activity: Activity) {
        if (pausedAt > 0L && AppAdsLifecycle.showInterWhenResume) showAppOpen(activity)
    }

    /** Shows the slot's loaded ad; with none (or while paused) onClosed runs at once and a load starts. */
    private fun showFullScreen(activity: Activity, slot: String, placement: String, onShow: UnitCallback?,
                               onClosed: UnitCallback?, onClick: ClickCallback?) {
        val ad = ads[slot] as? InterstitialAd
        // The paused case also calls load, which is a no-op for a slot that already holds an ad,
        // so that ad stays for a later show.
        if (ad == null || AppAdsLifecycle.paused.get()) {
            load(context, slot, AdUnitConfig.units[slot], true)
            onClosed?.invoke()
            return
        }
        // Removed before show so the same ad cannot be shown twice and the key is free to reload
        // on dismissal.
        ads.remove(slot)
        LogUtils.log("show $slot ad for $placement")
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                AppAdsLifecycle.lastShowTime = System.currentTimeMillis()
                AppAdsLifecycle.adCallback?.onAdShown(placement)
                onShow?.invoke()
            }

            override fun onAdDismissedFullScreenContent() {
                // The content continues before the replacement load starts.
                onClosed?.invoke()
                load(context, slot, AdUnitConfig.units[slot], true)
            }

            override fun onAdClicked() {
                onClick?.onAdClicked()
            }
        }
        ad.show(activity)
    }

    fun onAppPaused() {
        // Only records the time; nothing resets it, so every later resume counts as a return.
        pausedAt = System.currentTimeMillis()
    }

    fun onAppResumed() {
        // Refills the full-screen slots that were emptied by shows or failed loads.
        if (AppAdsLifecycle.initialized.get() && !AppAdsLifecycle.adsSuspended.get()) preload()
    }

    /** Takes the shown native ads off the screen. */
    fun release() {
        // Only the views are detached; the loaded ads stay in ads.
        for (slot in slots.values) (slot.getView().parent as? ViewGroup)?.removeView(slot.getView())
        slots.clear()
    }

    /** Drops the loaded ads. */
    fun clear() {
        // Only native ads are destroyed; interstitials are simply dropped.
        ads.values.forEach { (it as? NativeAd)?.destroy() }
        ads.clear()
    }

    fun reset() {
        placement = ""
        // Keys still in flight can be requested again; a late callback still stores its ad.
        loading.clear()
    }

    fun addObserver(owner: LifecycleOwner, observer: Observer<Any?>) = events.observe(owner, observer)

    fun removeObserver(owner: LifecycleOwner, observer: Observer<Any?>) = events.removeObserver(observer)

    fun trackEvent(name: String, value: String) {
        // placement is the last one passed to setPlacement, or "" after reset.
        AnalyticsHelper.logEvent(Bundle().apply { putString("value", value); putString("placement", placement) }, name)
    }

    companion object {
        const val INTER = "interstitial"
        const val APP_OPEN = "app_open"
        const val REWARDED = "rewarded"

        @JvmStatic
        val instance: AdsManager get() = AppAdsLifecycle.manager

        @JvmStatic
        fun prepare(activity: Activity) = instance.initialize(activity)

        @JvmStatic
        fun loadAd(manager: AdsManager, context: Context, placement: String, unitId: String?) =
            manager.load(context, placement, unitId, false)
    }
}

/** Test devices named by remote config's dev_device_ids; every ad request carries them. */
object AdTestDevices {
    @JvmField
    val ids = ArrayList<String>()
}

/** The ad unit of each slot or placement (Google's public test units). */
object AdUnitConfig {
    @JvmField
    val units = mapOf(
        AdsManager.INTER to "ca-app-pub-3940256099942544/1033173712",
        AdsManager.APP_OPEN to "ca-app-pub-3940256099942544/9257395921",
        AdsManager.REWARDED to "ca-app-pub-3940256099942544/5224354917",
        "native" to "ca-app-pub-3940256099942544/2247696110",
        "quit_app" to "ca-app-pub-3940256099942544/2247696110"
    )
}
