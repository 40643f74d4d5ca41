// Stand-in for AppLovin's native ad (AppLovin SDK, not served): serves no ads.
package com.applovin.impl.sdk.nativeAd

import com.applovin.impl.v4

class AppLovinNativeAdImpl {
    companion object {
        /** Hands the ad part back unchanged: there is no native ad to fill in. */
        @JvmStatic
        fun v(callback: Any?, part: v4): Any? = part
    }
}
