package unnamed

import android.os.Bundle

/** Logs a phase of a download-button lookup as the click_download_button event. */
object DownloadTracker {
    @JvmStatic
    fun logPhase(step: Int, type: String?, phase: String, errorCode: String?) {
        val params = Bundle()
        params.putString("type", type)
        params.putString("phase", phase)
        errorCode?.let { params.putString("error_code", it) }
        LogUtils.log("lookup step $step: $phase")
        AnalyticsHelper.logEvent(params, "click_download_button")
    }
}
