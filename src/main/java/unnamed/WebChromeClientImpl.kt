package unnamed

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.video.downloader.activity.LoginActivity

/** The login page's chrome client: the progress layout shows until the page has loaded. */
class WebChromeClientImpl(private val activity: LoginActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.binding.progressBarLayout.container.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
    }
}
