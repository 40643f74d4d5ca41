/*
 * Finds the video URLs on a Facebook page by loading it in an off-screen WebView and waiting for
 * its HTML. A lookup clears pageContent, installs latch, creates the WebView on the main thread
 * and blocks for up to PAGE_TIMEOUT_SECS; when the page finishes, a script passes its outerHTML to
 * FBMediaParser.FacebookJSWebContent, which was given this parser. videosOf then scans the HTML
 * for known JSON URL fields and video tags. applySettings can replace the URL patterns from the
 * remote supported_urls setting.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.video.downloader.factory.facebook.FBMediaParser
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Facebook's parser: loads the page in a WebView whose JavaScript hands the page back through
 * FBMediaParser.FacebookJSWebContent, then reads the video URLs out of the page.
 */
class FacebookParser : MediaParser() {
    /**
     * Volatile because the JavaScript bridge writes it on another thread than the lookup that
     * reads it.
     */
    @Volatile
    var pageContent: String? = null

    /** Set while a lookup waits for the page; onPageFinished counts it down. */
    @Volatile
    var latch: CountDownLatch? = null

    /**
     * Volatile, since applySettings may swap the list while matchesUrl reads it; the defaults take
     * facebook.com with an optional subdomain, and fb.watch or fb.gg links.
     */
    @Volatile
    private var patterns = listOf(
        Pattern.compile("https?://([a-z]+\\.)?facebook\\.com/.*"),
        Pattern.compile("https?://fb\\.(watch|gg)/.*")
    )

    override fun getName(): String = "facebook"

    override fun matchesUrl(url: String): Boolean = patterns.any { it.matcher(url).matches() }

    /** supported_urls' "facebook" list, when there is one, replaces the patterns. */
    override fun applySettings(force: Boolean) {
        try {
            // An unparsable setting or a missing or non-list entry keeps the current patterns; a
            // bad regex throws before the assignment and is swallowed, leaving the old list.
            val list = JsonUtils.parseMap(RemoteConfig.getString("supported_urls"))["facebook"] as? List<*>
            if (!list.isNullOrEmpty()) {
                patterns = list.map { Pattern.compile(it.toString()) }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A second lookup replaces latch and clears pageContent, so only one lookup can wait at a
     * time.
     */
    override suspend fun parseMediaUrl(url: String): ParseResponse {
        val done = CountDownLatch(1)
        pageContent = null
        latch = done
        val main = Handler(Looper.getMainLooper())
        var webView: WebView? = null
        // The WebView is built on the main thread, which it needs; this post sets the local.
        main.post { webView = load(url) }
        // Returns false if no count-down came within 30 seconds.
        val finished = done.await(PAGE_TIMEOUT_SECS, TimeUnit.SECONDS)
        latch = null
        main.post { webView?.destroy() }
        val content = pageContent
        // A timeout, or a count-down with no content, gives the page_load_timeout response.
        if (!finished || content == null) {
            return ParseResponse(null, url, 0, emptyList(), "page_load_timeout", 1)
        }
        val items = videosOf(content, url)
        // A login wall with no video asks for the login.
        val code = if (items.isEmpty() && content.contains("login_form")) 2 else 0
        return ParseResponse(items, null, code, url, if (items.isEmpty()) "no_media_found" else "")
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun load(url: String): WebView = WebView(AppContext.getInstance()).apply {
        settings.javaScriptEnabled = true
        // Registered as HtmlViewer, the name the finished-page script calls.
        addJavascriptInterface(FBMediaParser.Companion.FacebookJSWebContent(this@FacebookParser), "HtmlViewer")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished can fire more than once, for example after a redirect; each time
                // sends the HTML again.
                view.evaluateJavascript("HtmlViewer.onPageFinished(document.documentElement.outerHTML)", null)
            }
        }
        loadUrl(url)
    }

    /** The page's videos, HD before SD: JSON fields of the page's data, then <video src>. */
    private fun videosOf(content: String, pageUrl: String): List<DownloadItem> {
        // DOT_MATCHES_ALL lets the title span line breaks; no title gives an empty string.
        val title = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(content)?.groupValues?.get(1)?.trim() ?: ""
        val found = LinkedHashMap<String, String>()
        // Fields go in VIDEO_FIELDS order and putIfAbsent keeps a URL's first quality, so a URL
        // under both an HD and an SD field is labelled HD.
        for ((field, quality) in VIDEO_FIELDS) {
            for (m in Regex("\"$field\":\"([^\"]+)\"").findAll(content)) {
                found.putIfAbsent(unescape(m.groupValues[1]), quality)
            }
        }
        // Video tag sources come last, with no quality, and only if not already found.
        for (m in Regex("<video[^>]*\\ssrc=\"([^\"]+)\"").findAll(content)) {
            found.putIfAbsent(unescape(m.groupValues[1]), "")
        }
        // Values that do not start with http are dropped; each item's key is a hash of its video
        // URL.
        return found.filterKeys { it.startsWith("http") }.map { (videoUrl, quality) ->
            DownloadItem(
                key = UrlHasher.hash(videoUrl), title = title, source = getName(), url = videoUrl,
                fileType = "video/mp4", quality = quality, pageUrl = pageUrl
            )
        }
    }

    private fun unescape(text: String) =
        text.replace("\\/", "/").replace("\\u0025", "%").replace("\\u0026", "&").replace("&amp;", "&")

    companion object {
        const val PAGE_TIMEOUT_SECS = 30L
        val VIDEO_FIELDS = listOf(
            "browser_native_hd_url" to "HD", "playable_url_quality_hd" to "HD",
            "browser_native_sd_url" to "SD", "playable_url" to "SD"
        )
    }
}
