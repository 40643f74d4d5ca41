/*
 * Drives the login screen under Robolectric, launching it with the extras it reads (a page to load
 * and whether to close once logged in) and calling its web view clients by hand, since the shadow
 * web view loads no pages itself. Each test starts with no cookies and the helper's logged-in flag
 * false, so state left by one test can't make another screen close early. Assertions read the
 * shadow's record of loaded URLs and back calls, and the visibility of the progress overlay and
 * login hint.
 */
package com.video.downloader.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowLog
import unnamed.FacebookHelper

/** A main-frame GET of url, as the web view hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val page = "https://m.facebook.com/story.php?id=1"

    @Before
    fun reset() {
        // Cookies sit in a store shared by all tests, so they are cleared before each one; the
        // cookie test sets one.
        ShadowCookieManager.resetCookies()
        FacebookHelper.loggedIn = false
    }

    /**
     * setup runs create, start and resume, so the web view exists and has been asked to load the
     * page before any check; dismiss defaults to false, so only the cookie test asks the screen to
     * close on login.
     */
    private fun start(dismiss: Boolean = false): LoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("load_url", page).putExtra("dismiss_when_logged_in", dismiss)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    @Test
    fun loadsGivenPageTogglesHintAndGoesBackFirst() {
        val activity = start()
        val webView = activity.webView!!
        val shadow = shadowOf(webView)
        assertEquals(page, shadow.lastLoadedUrl)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, activity.binding.progressBarLayout.container.visibility)
        // Progress 100 counts as loaded: the overlay shown at launch must go once the chrome
        // client reports it.
        shadow.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, activity.binding.progressBarLayout.container.visibility)

        val client = shadow.webViewClient
        val hint = activity.binding.toolbarLayout.loginHint
        // A URL on the login path must show the hint, and returning to an ordinary page must hide
        // it again, so the toggle is checked both ways.
        client.onPageStarted(webView, "https://m.facebook.com/login/?next=x", null)
        assertEquals(View.VISIBLE, hint.visibility)
        client.onPageStarted(webView, page, null)
        assertEquals(View.GONE, hint.visibility)

        val next = "https://www.facebook.com/watch"
        // Returning true means the activity loads the link in its own web view, which the last
        // loaded URL then shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(next)))
        assertEquals(next, shadow.lastLoadedUrl)

        // The shadow keeps no history by itself: record the two pages as the web view would.
        shadow.pushEntryToHistory(page)
        shadow.pushEntryToHistory(next)

        // With two history entries the first back press must go back inside the web view and keep
        // the screen; the second must finish it.
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeButtonFinishes() {
        val activity = start()
        activity.binding.btnClose.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginCookieClosesScreenWhenAsked() {
        val activity = start(dismiss = true)
        val webView = activity.webView!!
        CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=42; path=/")
        // Setting the user cookie and then passing one request through shouldInterceptRequest is
        // expected to be enough for the screen to finish and log the login property.
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("https://www.facebook.com/home"))
        // Idling the main looper runs anything the intercept call posted, so the finish is seen
        // even if it was not done inline.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "property facebook_login=yes" })
    }
}
