/*
 * Coordinates when ads may be shown, using one singleton that listens to the app process
 * lifecycle, to every activity's lifecycle and to remote config changes. The activity callbacks
 * keep manager.currentActivity pointed at instances of mainActivityCls and toggle the paused flag.
 * On each qualifying main-activity resume they also raise, save and announce the app enter count.
 * Every show method first checks consent and adsSuspended, and most repost themselves every second
 * until initialized is true. mainActivityCls, manager and preferences are lateinit, so they must
 * be assigned before any callback or show method runs, or access throws.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.video.downloader.activity.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Main application lifecycle and ad controller.
 * Handles activity lifecycle events for ad display, tracks the app enter count
 * and manages the ad suspension state.
 */
public object AppAdsLifecycle : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks, RemoteConfigListener {
    /**
     * Checked with isInstance in every activity callback, so subclasses of this class count as the
     * main activity too.
     */
    lateinit var mainActivityCls: Class<*>
    var adCallback: AdCallback? = null
    lateinit var manager: AdsManager
    var lastShowTime = 0L
    /**
     * Epoch-millisecond times compared with the current time in showInterstitialAd; at 0 the
     * difference is the whole epoch time, so each of those interval gates passes.
     */
    var lastAppOpenShowTime = 0L
    var lastInterstitialShowTime = 0L
    var lastRewardedShowTime = 0L
    /**
     * Pre-incremented before it is saved under app_enter_count, so the first counted enter stores
     * 1.
     */
    var resumeCount = 0L
    /**
     * Fully qualified class names of full-screen ad, billing, review and login screens; when one
     * of these pauses, the next main-activity resume is not counted as an app enter.
     */
    val adActivityClassNames: MutableList<String> = mutableListOf(
        "com.android.billingclient.api.ProxyBillingActivity",
        "com.google.android.gms.ads.AdActivity",
        "com.google.android.play.core.common.PlayCoreDialogWrapperActivity",
        "com.video.downloader.activity.LoginActivity",
        "com.applovin.adview.AppLovinFullscreenActivity",
        "com.facebook.ads.AudienceNetworkActivity",
        "com.unity3d.services.ads.adunit.AdUnitActivity",
        "com.ironsource.sdk.controller.InterstitialActivity",
        "com.ironsource.sdk.controller.ControllerActivity",
        "com.vungle.ads.internal.ui.VungleActivity",
        "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity",
        "com.five_corp.ad.AdActivity",
        "com.mbridge.msdk.reward.player.MBRewardVideoActivity",
        "com.mbridge.msdk.interstitial.view.MBInterstitialActivity"
    )
    /**
     * Compared against activity.javaClass.name in showInterstitialAd.
     */
    val gateBypassActivities = ArrayList<String>()
    /**
     * While false, the show methods and trackEvent repost themselves every 1000 ms with no retry
     * limit.
     */
    val initialized = AtomicBoolean(false)
    val ready = AtomicBoolean(false)
    /**
     * Bound to the main looper, so retries and AppEnterTask run on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Pref to persist app enter count (Long)
     */
    lateinit var preferences: SharedPreferences

    /*
     * app background / foreground
     * */
    val paused = AtomicBoolean(false)
    // Don't show ads if is suspended
    val adsSuspended = AtomicBoolean(false)

    /**
     * Set when a listed activity pauses, and cleared at the end of every main-activity resume;
     * while it is true, that resume skips the enter count.
     */
    val interstitialPending = AtomicBoolean(false)
    /**
     * Read and cleared on the next main-activity resume, which then requests one "on_resumed"
     * interstitial.
     */
    val pendingResumeShow = AtomicBoolean(false)

    /**
     * Defaults that are serialized into getExtraParams; onRemoteConfigChanged replaces the whole
     * map when the remote JSON has a "mediation" key.
     */
    val adsMediationConfig = hashMapOf<String,Any>(
        "mediation" to "admob",
        "show_inter_button_download" to true
    )


    /**
     * Lets callers mark an ad as in progress, so the next main-activity resume is not counted as
     * an app enter.
     */
    fun setInterstitialPending() {
        interstitialPending.set(true)
    }

    /**
     * Every unit listed here must reach its own click threshold before an interstitial may show;
     * an empty list adds no condition.
     */
    val interstitialAdUnits = mutableListOf<String>()

    fun getAdViewHeight(context: Context, placement: String): Int {
        // Returns 0 when the placement has no ad, the ad has no view, or the view is not laid out
        // yet.
        return manager.findAd(placement)?.getView()?.height ?: 0
    }

    fun showNativeAd(
        context: Context,
        adContainer: ViewGroup,
        placement: String,
        onViewShow: LazyFactory,
        onViewClick: ClickAction
    ) {
        // Returns silently; unlike showInterstitialAd, these show methods have no callback to run
        // when they are blocked.
        if (!ConsentManager.canRequestAds() || adsSuspended.get()) return

        if (manager.isNativeEnabled()) {
            if (!initialized.get()) {
                // This retry has no destroyed check, so it keeps the context and container
                // referenced until initialization finishes.
                mainHandler.postDelayed({ showNativeAd(context, adContainer, placement, onViewShow, onViewClick) }, 1000)
                return
            }
            manager.showNative(context,placement, adContainer, true,null, onViewShow, onViewClick)
        }
    }

    fun showResumeAd(activity: Activity) {
        if (!ConsentManager.canRequestAds() || adsSuspended.get()) return

        if (!initialized.get()) {
            // Stops retrying once the activity is destroyed, which ends the loop.
            mainHandler.postDelayed({ if (!activity.isDestroyed) showResumeAd(activity) }, 1000)
            return
        }

        manager.showResumeAd(activity)
    }

    fun showAppOpenAd(activity: Activity) {
        if (!ConsentManager.canRequestAds() || adsSuspended.get()) return

        if (!initialized.get()) {
            mainHandler.postDelayed({ if (!activity.isDestroyed) showAppOpenAd(activity) }, 1000)
            return
        }

        manager.showAppOpen(activity)
    }

    /**
     * Both flags default to true and are overwritten only when remote config has their key.
     */
    var showInterInSplash = true
    var showInterWhenResume = true

    /**
     * For showing native fullscreen after showing inter
     * */
    var showNativeFullscreenAfterInter = false


    fun showAdOnMain(activity: MainActivity) {
        if (!ConsentManager.canRequestAds() || adsSuspended.get()) return

        if (manager.isMainAdEnabled()) {
            if (!initialized.get()) {
                mainHandler.postDelayed({ if (!activity.isDestroyed) showAdOnMain(activity) }, 1000)
                return
            }
            manager.showMainAd(activity)
        }
    }

    fun showNativeAdInFrame(activity: FragmentActivity, simpleFrame: FrameLayout, placement: String = "default") {
        // Uses the "default" placement unless the caller passes another one.
        showNativeAd(activity, simpleFrame, placement,LazyFactory(9), ClickAction(3))
    }


    fun showAdWithCallbacks(context: Context, placement: String, contentCallback: Any?) {
        // Routes through showRewardedAd, so it is also subject to isRewardedEnabled and the
        // initialization retry.
        showRewardedAd(context, placement, contentCallback, LazyFactory(5), ClickAction(2))
    }

    fun setAdPlacement(placement: String) {
        manager.setPlacement(placement)
    }


    /**
     * Whenever no ad is requested, contentCallback runs right away, so the caller's next step
     * still happens; when an ad is requested, it goes to the manager wrapped in CallbackAction.
     */
    fun showInterstitialAd(
        activity: Activity,
        placement: String,
        contentCallback: UnitCallback? = null
    ) {
        val onAdShown = LazyFactory(3)
        val onViewClicked = LazyFactory(4)
        if(!ConsentManager.canRequestAds()) {
            contentCallback?.invoke()
            return
        }
        if (adsSuspended.get()) {
            contentCallback?.invoke()
            return
        }

        val currentTimeMillis =  System.currentTimeMillis()
        val minActionCount = manager.interstitialMinCount()
        val intervalShow = manager.interstitialInterval()
        val intervalShowWithAppOpen = manager.appOpenInterval()
        val intervalShowWithRewarded = manager.rewardedInterval()
        val canShowInterstitial =  manager.canShowInterstitial()

        // All gates must hold. actionCount must be strictly above the minimum: with a minimum of
        // 2, a count of 3 passes. The intervals work the same way: with intervalShow 30000, a last
        // show at 100000 and now at 120000, the gap of 20000 fails.
        var canShowInter =
            isInterstitialReady() &&
                    AnalyticsHelper.actionCount > minActionCount &&
                    (currentTimeMillis - lastInterstitialShowTime >= intervalShow) &&
                    (currentTimeMillis - lastAppOpenShowTime >= intervalShowWithAppOpen) &&
                    (currentTimeMillis - lastRewardedShowTime >= intervalShowWithRewarded) &&
                    canShowInterstitial

        LogUtils.log("can show interstitial: $canShowInter\n" +
                "isInterstitialAdAvailable: ${manager.isInterstitialAvailable()}\n" +
                "satisfy intervalShow: ${currentTimeMillis - lastInterstitialShowTime >= intervalShow}\n" +
                "satisfy intervalShowWithAppOpen: ${currentTimeMillis - lastAppOpenShowTime >= intervalShowWithAppOpen}\n" +
                "satisfy intervalShowWithRewarded: ${currentTimeMillis - lastRewardedShowTime >= intervalShowWithRewarded}\n"+
                "satisfy canShowInter: ${canShowInterstitial}\n")

        if (canShowInter) {
            // Any unit below its threshold turns the result false; for example, 2 clicks against a
            // threshold of 3 blocks the interstitial.
            interstitialAdUnits.forEach {
                // each unit needs its click count to reach the unit's threshold
                val interstitialCanShow = AnalyticsHelper.getClickCount(it) >= manager.clickThreshold(it)

                canShowInter = canShowInter && interstitialCanShow
                LogUtils.log("interstitialCanShow ${it} , ${AnalyticsHelper.getClickCount(it)} , ${manager.clickThreshold(it)}")
            }
        }

        // A class name in gateBypassActivities bypasses all gates, including interstitial readiness.
        if (canShowInter  || gateBypassActivities.contains(activity.javaClass.name)) {
            // Placement "home" gives "native_fs_after_inter_home_placement"; an empty placement
            // gives "native_fs_after_inter_placement" with no doubled underscore.
            var suffix = placement

            if (suffix.isNotEmpty()) {
                suffix = "_$suffix"
            }

            val nativeFullscreenPlacement = "native_fs_after_inter${suffix}_placement"

            // The native fullscreen request is made before the interstitial request, and it has no
            // content callback.
            if (showNativeFullscreenAfterInter) {
                showAdWithCallbacks(activity, nativeFullscreenPlacement, null)
            }

            manager.showInterstitial(activity,placement, onAdShown, CallbackAction(contentCallback, 0),
                WrappedAction(onViewClicked, 1))
        } else {
            contentCallback?.invoke()
        }
    }

    fun showRewardedAd(
        context: Context,
        placement: String,
        contentCallback: Any?,
        onViewShow: UnitCallback,
        onViewClick: ClickCallback
    ) {
        // Returns without running contentCallback when consent or suspension blocks the ad.
        if (!ConsentManager.canRequestAds() || adsSuspended.get()) return

        if (manager.isRewardedEnabled()) {
            if (!initialized.get()) {
                mainHandler.postDelayed({ showRewardedAd(context, placement, contentCallback, onViewShow, onViewClick) }, 1000)
                return
            }

            manager.showRewarded(context,placement, contentCallback, onViewShow, onViewClick)
        }
    }

    override public fun getExtraParams(): Map<String, Any?> {
        // Serializes the mediation map into a JSONObject; if a put throws, the exception is
        // swallowed and the partly filled object is still sent.
        val adsConfig = JSONObject()

        try {
            adsMediationConfig.forEach { entry ->
                adsConfig.put(entry.key,entry.value)
            }
        } catch (ex: Exception) {}
        val extraParam = hashMapOf<String,Any?>()
        // The manager's parameters are added afterwards, so a manager key named
        // "ads_mediation_config" would replace this entry.
        extraParam.apply {
            put("ads_mediation_config",adsConfig)
        }.putAll(manager.getExtraParams())
        // Returns a read-only copy, so later edits to the local map do not reach the caller.
        return extraParam.toMap()
    }

    override public fun onRemoteConfigChanged(fetched: Boolean) {
        // The manager handles the change first; then the local flags are updated from the same
        // RemoteConfig values.
        manager.onRemoteConfigChanged(fetched)
        //parse ads mediation config
        val adsMediationConfigData = RemoteConfig.getString("ads_mediation_config")

        if (adsMediationConfigData.isNotEmpty()) {
            val remoteConfig = JsonUtils.toHashMap(adsMediationConfigData)
            val typeMediation = "mediation"
            // Without a "mediation" key the defaults stay; with one, only the remote keys remain,
            // so defaults such as show_inter_button_download disappear unless the remote JSON
            // repeats them.
            if (remoteConfig[typeMediation] != null) {
                adsMediationConfig.clear()
                remoteConfig.keys.forEach { key ->
                    adsMediationConfig[key] = remoteConfig[key]!!
                }
            }
        }

        // should show interstitial in splash
        showInterInSplash =
            if (RemoteConfig.hasKey("show_inter_in_splash"))
                // A missing key keeps the previous value rather than resetting it to the default.
                RemoteConfig.getBoolean("show_inter_in_splash") else showInterInSplash

        // should show interstitial when resume
        showInterWhenResume =
            if (RemoteConfig.hasKey("show_inter_when_resume_app"))
                RemoteConfig.getBoolean("show_inter_when_resume_app") else showInterWhenResume

        // For showing native fullscreen after inter
        showNativeFullscreenAfterInter = RemoteConfig.getBoolean("enable_showing_native_fullscreen_after_inter")
    }

    override fun onStart(owner: LifecycleOwner) {
        LogUtils.log("OnLifecycleEvent ON_START App")
    }

    override fun onResume(owner: LifecycleOwner) {
        LogUtils.log("OnLifecycleEvent ON_RESUME ${resumeCount} App")

    }

    override fun onStop(owner: LifecycleOwner) {
        LogUtils.log("OnLifecycleEvent ON_STOP App")
    }

    override fun onPause(owner: LifecycleOwner) {
        LogUtils.log("OnLifecycleEvent ON_PAUSE App")
        // If the process goes to the background while a listed activity is current, the return is
        // marked as not being an app enter.
        val current = manager.currentActivity
        if (current != null && adActivityClassNames.contains(current.javaClass.name)) {
            interstitialPending.set(true)
        }

        // Marks the whole app as paused and tells the manager.
        paused.set(true)
        manager.onAppPaused()
    }

    /**
     * Returns false instead of throwing when manager has not been assigned yet.
     */
    public fun isInterstitialReady() = ::manager.isInitialized && manager.isInterstitialAvailable()

    override public fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only main-activity instances are tracked, so currentActivity never refers to an ad
        // activity set here.
        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = activity
        }
    }

    override public fun onActivityStarted(activity: Activity) {

        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = activity
        }
    }

    override public fun onActivityResumed(activity: Activity) {
        LogUtils.log("onActivityResumed ${activity} , ${interstitialPending.get()}")
        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = activity
            paused.set(false)
            // Clears the pause and notifies the manager before the enter-count logic runs.
            manager.onAppResumed()

            // count app enter
            // check permission
            if (!interstitialPending.get() && manager.currentActivity != null) {
                var permitted = true
                // On API 28 and below, the count also requires WRITE_EXTERNAL_STORAGE; if it is
                // denied, the resume is not counted.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val baseContext = manager.currentActivity!!.baseContext
                    if (ContextCompat.checkSelfPermission(baseContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        Log.i("PermissionUtils", "Permission NOT granted: android.permission.WRITE_EXTERNAL_STORAGE")
                        permitted = false
                    } else {
                        Log.i("PermissionUtils", "Permission granted: android.permission.WRITE_EXTERNAL_STORAGE")
                    }
                }

                if (permitted) {
                    LogUtils.log("onActivityResumed passes check permission")

                    // The KTX edit block applies the change asynchronously by default.
                    preferences.edit {
                        putLong("app_enter_count", ++resumeCount)
                    }

                    // Runs AppEnterTask 100 ms later on the main thread, after the count has been
                    // saved.
                    mainHandler.postDelayed(AppEnterTask(0), 100)
                }
            }

            // Cleared on every main-activity resume, whether or not the count ran, so one ad
            // return suppresses only one resume.
            interstitialPending.set(false)
            if (pendingResumeShow.get()) {
                pendingResumeShow.set(false)
                // Shows the interstitial with no content callback; it still passes through every
                // gate.
                showInterstitialAd(activity, "on_resumed")
            }
        }
    }

    override public fun onActivityPaused(activity: Activity) {
        LogUtils.log("onActivityPaused ${activity}")

        // Any listed activity sets the flag here, whether or not it is the main class.
        if (activity.javaClass.canonicalName in adActivityClassNames) {
            interstitialPending.set(true)
        }

        if (mainActivityCls.isInstance(activity)) {
            paused.set(true)
            manager.onAppPaused()
        }
    }

    override public fun onActivityStopped(activity: Activity) {
        LogUtils.log("onActivityStopped ${activity}")
    }

    override public fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override public fun onActivityDestroyed(activity: Activity) {
        LogUtils.log("onActivityDestroyed ${activity}")
        // When the main activity is destroyed, the activity reference is dropped first; then
        // release, clear and reset are called in that order.
        if (mainActivityCls.isInstance(activity)) {
            manager.currentActivity = null
            // attempt cleanup
            manager.release()
            manager.clear()
            manager.reset()
        }
    }

    fun attachObserver(owner: LifecycleOwner, observer: Observer<Any?>) {
        manager.addObserver(owner,observer)
    }

    fun detachObserver(owner: LifecycleOwner, observer: Observer<Any?>) {
        manager.removeObserver(owner,observer)
    }

    fun trackEvent(eventName: String, eventParam: String) {
        if (!initialized.get()) {
            // Like the show methods, this reposts every second until initialization finishes, with
            // no limit.
            mainHandler.postDelayed({ trackEvent(eventName, eventParam) }, 1000)
            return
        }

        manager.trackEvent(eventName, eventParam)
    }


    fun setAdsSuspended(suspended: Boolean) {
        adsSuspended.set(suspended)
        // Suspending calls reset, clear and release, and any exception from release is discarded;
        // unsuspending only clears the flag.
        if (suspended) {
            // Attempt cleanup
            manager.reset()
            manager.clear()
            runCatching {
                manager.release()
            }
        }
    }
}
