// Stand-in for Google Mobile Ads' native ads (play-services-ads, not served): every load ends in no fill.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MediaContent

abstract class NativeAd {
    abstract val icon: Image?
    abstract val headline: String?
    abstract val body: String?
    abstract val mediaContent: MediaContent?
    abstract val callToAction: String?

    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable?
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AdLoadCallback<NativeAd>) = callback.noFill()
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** Nothing to play here: no ad media is ever served. */
    fun setMediaContent(mediaContent: MediaContent?) {}
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null

    /** Nothing to register here: no SDK tracks impressions or clicks. */
    fun setNativeAd(ad: NativeAd) {}
}
