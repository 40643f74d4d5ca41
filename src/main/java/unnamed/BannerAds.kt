package unnamed

import android.os.Bundle
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.appset.AppSetIdInfo

enum class AdType { BANNER, COLLAPSIBLE_BANNER }

/** A banner placement: its ad unit, the view that shows it and whoever listens to its events. */
class BannerAdLoader(@JvmField val placementName: String, @JvmField val adUnitId: String?) {
    @JvmField var adListener: Any? = null
    @JvmField var adView: BaseAdView? = null
}

/** Receives a native ad's events. */
interface NativeAdCallback

object AdRevenueEvents {
    /** The ad_revenue event's parameters: value in the currency's units (micros / 1e6). */
    @JvmStatic
    fun create(type: AdType, placement: String, adUnitId: String, value: AdValue, responseInfo: ResponseInfo?): Bundle = Bundle().apply {
        putString("ad_type", type.name)
        putString("placement", placement)
        putString("ad_unit_id", adUnitId)
        putDouble("value", value.valueMicros / 1_000_000.0)
        putString("currency", value.currencyCode)
        putInt("precision", value.precisionType)
        putString("response_id", responseInfo?.responseId)
    }
}

/** Keeps the app set id once Play services hands it over. */
class AppSetIdFetcher {
    @Volatile var appSetId: String? = null

    companion object {
        @JvmStatic
        fun onAppSetId(fetcher: AppSetIdFetcher, info: AppSetIdInfo) {
            fetcher.appSetId = info.id
        }
    }
}
