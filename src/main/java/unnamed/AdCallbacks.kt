package unnamed

/** Hears each full-screen ad shown, by placement. */
fun interface AdCallback {
    fun onAdShown(placement: String)
}

/** Hears a click on an ad. */
fun interface ClickCallback {
    fun onAdClicked()
}

/**
 * An ad event of AppAdsLifecycle: kind 3 is an interstitial shown, 5 a rewarded ad shown (each
 * records its show time for the interval gates); other kinds are only logged.
 */
class LazyFactory(val kind: Int) : UnitCallback {
    override fun invoke() {
        when (kind) {
            3 -> AppAdsLifecycle.lastInterstitialShowTime = System.currentTimeMillis()
            5 -> AppAdsLifecycle.lastRewardedShowTime = System.currentTimeMillis()
            else -> LogUtils.log("ad event $kind")
        }
    }
}

/** Logs an ad click of the given kind. */
class ClickAction(val kind: Int) : ClickCallback {
    override fun onAdClicked() = LogUtils.log("ad clicked $kind")
}

/** Runs the content callback once the ad is over (or when none shows). */
class CallbackAction(val callback: UnitCallback?, val kind: Int) : UnitCallback {
    override fun invoke() {
        callback?.invoke()
    }
}

/** A click callback that runs a plain callback. */
class WrappedAction(val callback: UnitCallback, val kind: Int) : ClickCallback {
    override fun onAdClicked() = callback.invoke()
}

/** Runs after a counted app enter: on a return to the app, the resume ad when allowed. */
class AppEnterTask(val kind: Int) : Runnable {
    override fun run() {
        val activity = AppAdsLifecycle.manager.currentActivity ?: return
        AppAdsLifecycle.showResumeAd(activity)
    }
}
