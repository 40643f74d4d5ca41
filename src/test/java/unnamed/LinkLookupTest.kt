/*
 * Drives link lookup end to end under Robolectric against a LocalServer rooted in a temporary
 * folder. The server answers from JSON files placed there and records each request it gets. Links
 * go either straight to LinkResolver.resolve or into MainActivity as shared ACTION_SEND text.
 * Activity tests then poll with waitFor, which idles the main looper between checks, until the
 * download sheet, the home message, a login intent or an analytics line appears. Several tests
 * change process-wide state (the guest token, system properties, remote-config patterns and parser
 * headers) and put it back in finally blocks or in stopServer.
 */
package unnamed

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import com.all.social.video.downloader.R
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.sun.net.httpserver.HttpServer
import com.video.downloader.activity.LoginActivity
import com.video.downloader.activity.MainActivity
import com.video.downloader.activity.request
import com.video.downloader.factory.facebook.FBMediaParser.Companion.FacebookJSWebContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.stubserver.LocalServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LinkLookupTest {
    /**
     * A fresh directory for each test that LocalServer serves from; files under tweets/ and show/
     * become the answers for those ids.
     */
    @get:Rule
    val data = TemporaryFolder()
    private lateinit var server: LocalServer

    @Before
    fun startServer() {
        server = LocalServer.startForApp(data.root)
        // tweets/<ID>.json holds TWEET, the answer to the details lookup for ID.
        File(data.root, "tweets").mkdirs()
        File(data.root, "tweets/$ID.json").writeText(TWEET)
    }

    @After
    fun stopServer() {
        server.stop()
        // One test points downloader.http.redirect at its capture server, and later tests must not
        // inherit it.
        System.clearProperty("downloader.http.redirect")
    }

    @Test
    fun sharedTweetLinkListsItsVariantsBestFirst() {
        val activity = shareLink("look: https://x.com/ann/status/$ID")
        val sheet = sheet(activity)
        // Only the two mp4 variants are listed, the 2176000-bitrate 720p one ahead of the
        // 632000-bitrate 270p one; the m3u8 playlist is left out.
        assertEquals(listOf("720p", "270p"), sheet.items.map { it.quality })
        assertEquals(HIGH, sheet.items[0].url)
        // A pick starts the download (on Robolectric's mobile data, after asking) and closes the sheet.
        (sheet.requireView() as ViewGroup).getChildAt(1).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("DialogDownloadWithCellular") }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("BottomSheetDownload"))
    }

    @Test
    fun unknownTweetShowsTheError() {
        // No file exists for this id, so the lookup fails and Home shows the lookup_failed text;
        // ifEmpty keeps waitFor polling until the message is set.
        val home = home(shareLink("https://x.com/ann/status/1999999999999999999"))
        val message = waitFor { home.binding.message.text.toString().ifEmpty { null } }
        assertEquals(home.getString(R.string.lookup_failed), message)
    }

    @Test
    fun facebookLinkLoggedOutOpensLoginThenLooksUpAgain() {
        val activity = shareLink("https://www.facebook.com/ann/videos/123/")
        val parser = SourceIconResolver.sources.filterIsInstance<FacebookParser>().single()
        // waitFor returns once the parser's latch is non-null, meaning it is waiting for page
        // content, which the test then supplies itself through FacebookJSWebContent.
        waitFor { parser.latch }
        FacebookJSWebContent(parser).onPageFinished("<html><body>no video</body></html>")
        // With no video on the page and no login cookie, Home starts LoginActivity and asks it to
        // close once logged in.
        val login = waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == LoginActivity::class.java.name } }
        assertTrue(login.getBooleanExtra("dismiss_when_logged_in", false))

        // The login screen as Home started it: the login cookie arrives and it closes with its result.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        val webView = screen.webView!!
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=42; path=/")
        // With the c_user cookie set, an intercepted request is expected to make the login screen
        // notice the login and finish.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("https://www.facebook.com/home"))
        waitFor { screen.takeIf { it.isFinishing } }
        // The login result is passed back to MainActivity by hand; that starts a second lookup, so
        // the test waits on the latch again.
        shadowOf(activity).receiveResult(login, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitFor { parser.latch }
        // The escaped JSON carries both SD and HD URLs; the sheet lists HD before SD, and exactly
        // one login success event is logged.
        FacebookJSWebContent(parser).onPageFinished("<html><script>{\"browser_native_sd_url\":\"https:\\/\\/video.fbcdn.net\\/sd.mp4\",\"browser_native_hd_url\":\"https:\\/\\/video.fbcdn.net\\/hd.mp4\"}</script></html>")
        assertEquals(listOf("HD", "SD"), sheet(activity).items.map { it.quality })
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").count { it.msg.startsWith("login_facebook_popup_succeed") })
    }

    @Test
    fun shortLinkIsLookedUpThroughItsRedirectTarget() {
        // The short-link host, reached as an HTTP proxy on this machine, answers with the tweet's address.
        val shortener = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        shortener.createContext("/") { it.responseHeaders.set("Location", "https://x.com/ann/status/$ID"); it.sendResponseHeaders(301, -1); it.close() }
        shortener.start()
        // Plain-http requests go through these proxy properties, so the t.co request reaches the
        // local shortener, and its 301 Location is then looked up as the tweet link.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${shortener.address.port}")
        try {
            assertEquals(listOf("720p", "270p"), LinkResolver.resolve("http://t.co/abc").items.map { it.quality })
        } finally {
            shortener.stop(0)
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun linkNoParserKnowsIsAnError() {
        // Both a link on an unknown host and text that is no URL give status 1 with errorCode
        // unsupported_url.
        for (link in listOf("https://example.com/page", "not a link")) {
            val result = LinkResolver.resolve(link)
            assertEquals(1, result.status)
            assertEquals("unsupported_url", result.errorCode)
        }
    }

    @Test
    fun badGuestTokenFetchesANewOneAndRetriesOnce() {
        TwitterMediaParser.guestToken = "stale"
        // A fresh timestamp keeps the stale token in use, so the first details call is made with
        // it; the expected log shows that call, a guest activation, then the same call once more.
        TwitterMediaParser.guestTokenTimestamp = System.currentTimeMillis()
        val result = LinkResolver.resolve("https://x.com/ann/status/$ID")
        assertEquals(2, result.items.size)
        val details = "GET /graphql/${TwitterMediaParser.queryId}/TweetResultByRestId"
        assertEquals(listOf(details, "POST /1.1/guest/activate.json", details), server.requests)
    }

    @Test
    fun storedItemIsOfferedInsteadOfTheFreshOne() {
        val repo = AppContext.getInstance().getDownloadManager()
        val saved = DownloadItem(key = "saved", title = "Saved", source = "twitter", url = HIGH, fileType = "video/mp4", quality = "HD")
        // The stored item has the HIGH url, so it is expected to take the 720p entry's place at
        // the top, with 270p still second.
        repo.store(saved)
        try {
            val items = sheet(shareLink("https://x.com/ann/status/$ID")).items
            assertEquals(saved, items[0])
            assertEquals("270p", items[1].quality)
        } finally {
            repo.delete(saved)
        }
    }

    @Test
    fun emptyDetailsFallBackToTheV11Show() {
        File(data.root, "show").mkdirs()
        // Only show/<ID2>.json exists and there is no tweets/ entry for ID2, so the details lookup
        // comes back empty and the resolver falls back to the 1.1 show endpoint, as the last
        // logged request confirms.
        File(data.root, "show/$ID2.json").writeText(SHOW)
        val result = LinkResolver.resolve("https://x.com/bo/status/$ID2")
        assertEquals(listOf("360p" to "https://video.twimg.com/vid/640x360/s.mp4"), result.items.map { it.quality to it.url })
        assertEquals("GET /1.1/statuses/show/$ID2.json", server.requests.last())
    }

    @Test
    fun fetchedSupportedUrlsAndHeadersRepatternAndReheadTheParsers() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val agents = ArrayList<String?>()
        val capture = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        capture.createContext("/") { synchronized(agents) { agents.add(it.requestHeaders.getFirst("User-Agent")) }; it.sendResponseHeaders(404, -1); it.close() }
        capture.start()
        // Sends outgoing requests to the capture server, which records each User-Agent and answers
        // 404.
        System.setProperty("downloader.http.redirect", "http://127.0.0.1:${capture.address.port}")
        val twitter = SourceIconResolver.sources.filterIsInstance<TwitterMediaParser>().single()
        val patterns = ArrayList(TwitterMediaParser.mediaUrlPatterns)
        val config = Firebase.remoteConfig
        try {
            // supported_urls limits the twitter patterns to mobile.x.com, and tw_req_headers sets
            // the User-Agent the parser sends.
            config.setDefaultsAsync(mapOf("supported_urls" to """{"twitter":["https://mobile\\.x\\.com/.*"]}""", "tw_req_headers" to """{"User-Agent":"Test/1"}"""))
            config.fetch(0L).addOnCompleteListener(RemoteConfigListener(config))
            // A condition that is already true idles the main looper once, which lets the fetch
            // completion listener run.
            waitFor { true }
            assertEquals("twitter", LinkResolver.platformOf("https://mobile.x.com/ann/status/$ID"))
            assertNull(LinkResolver.platformOf("https://x.com/ann/status/$ID"))
            TwitterMediaParser.guestToken = ""
            LinkResolver.resolve("https://mobile.x.com/ann/status/$ID")
            // Exactly one request, carrying the fetched User-Agent Test/1, is expected to reach
            // the capture server.
            assertEquals(listOf("Test/1"), synchronized(agents) { agents.toList() })
        } finally {
            capture.stop(0)
            // Remote defaults, the static pattern list and the parser headers are shared by the
            // whole process, so each is put back for later tests.
            config.setDefaultsAsync(mapOf("supported_urls" to ""))
            TwitterMediaParser.mediaUrlPatterns.run { clear(); addAll(patterns) }
            twitter.headers = TwitterMediaParser.defaultHeaders
        }
    }

    @Test
    fun loggedInFacebookLinkWithNoVideoLogsItsSpecies() {
        // With the c_user cookie present, a page with no video is logged as an error instead of
        // opening login; url_species comes out as groups for a /groups/ path.
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=42; path=/")
        shareLink("https://www.facebook.com/groups/7/")
        val parser = SourceIconResolver.sources.filterIsInstance<FacebookParser>().single()
        waitFor { parser.latch }
        FacebookJSWebContent(parser).onPageFinished("<html>no video</html>")
        val log = waitFor { ShadowLog.getLogsForTag("Analytics").lastOrNull { "url_species" in it.msg }?.msg }
        assertEquals("click_download_button {error_code=no_media_found, phase=error_get_data, type=facebook, url_species=groups}", log)
    }

    private fun sheet(activity: MainActivity) =
        waitFor { activity.supportFragmentManager.findFragmentByTag("BottomSheetDownload") as? DownloadBottomSheet }

    private fun shareLink(link: String): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
        return controller.get()
    }

    private fun home(activity: MainActivity) =
        waitFor { activity.supportFragmentManager.findFragmentByTag("FragmentHome") as? HomeFragment }

    /**
     * Polls up to 1000 times, 10 ms apart, so about ten seconds, idling the main looper before
     * each check so posted work runs; returns the first non-null value, or fails.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    companion object {
        const val ID = "1234567890123456789"
        const val ID2 = "1234567890123456780"
        const val HIGH = "https://video.twimg.com/vid/1280x720/high.mp4"
        /**
         * SHOW has a single variant with no bitrate, at 640x360, which the resolver reports as
         * 360p.
         */
        val SHOW = """{"id":$ID2,"full_text":"Hi","display_text_range":[0,2],"user":{"name":"Bo","screen_name":"bo"},
            "extended_entities":{"media":[{"media_url_https":"https://pbs.twimg.com/s.jpg","video_info":{"duration_millis":3000,
            "variants":[{"content_type":"video/mp4","url":"https://video.twimg.com/vid/640x360/s.mp4"}]}}]}}"""
        /**
         * TWEET has two mp4 variants with bitrates and one playlist without one, so the tests can
         * check ordering and filtering.
         */
        val TWEET = """{"tweetResult":{"result":{"core":{"user_results":{"legacy":{"name":"Ann"}}},
            "legacy":{"full_text":"Hello","extended_entities":{"media":[{"media_url_https":"https://pbs.twimg.com/t.jpg",
            "video_info":{"duration_millis":12345,"variants":[
            {"bitrate":632000,"content_type":"video/mp4","url":"https://video.twimg.com/vid/480x270/low.mp4"},
            {"bitrate":2176000,"content_type":"video/mp4","url":"https://video.twimg.com/vid/1280x720/high.mp4"},
            {"content_type":"application/x-mpegURL","url":"https://video.twimg.com/pl.m3u8"}]}}]}}}}}"""
    }
}
