// Stand-in for Google Mobile Ads (play-services-ads, not served): the SDK starts, but no ad is ever served.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onComplete: Runnable) {
        // The SDK hands its listener an initialization status for each adapter. This stub only
        // runs the Runnable on the next main-loop turn.
        Handler(Looper.getMainLooper()).post(onComplete)
    }
}

class AdRequest(val testDeviceIds: List<String>)

class LoadAdError(val code: Int, val message: String)

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

class ResponseInfo(val responseId: String?)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

open class BaseAdView(context: Context) : FrameLayout(context) {
    open val isCollapsible = false
    val responseInfo: ResponseInfo? = null
}

interface MediaContent

abstract class AdLoadCallback<T> {
    abstract fun onAdLoaded(ad: T)

    abstract fun onAdFailedToLoad(error: LoadAdError)

    /** What every load gets here: no fill. */
    internal fun noFill() {
        Handler(Looper.getMainLooper()).post { onAdFailedToLoad(LoadAdError(3, "No fill.")) }
    }
}

abstract class FullScreenContentCallback {
    abstract fun onAdShowedFullScreenContent()

    abstract fun onAdDismissedFullScreenContent()

    abstract fun onAdClicked()
}
