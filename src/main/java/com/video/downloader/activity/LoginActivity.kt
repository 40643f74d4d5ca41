/*
 * Shows a login page in a WebView inflated from a view stub, and finishes at once if no WebView is
 * inflated. onCreate binds the layout, configures the WebView and loads the "load_url" extra or a
 * default mobile page. When the "dismiss_when_logged_in" extra is set, it watches the shared login
 * state and returns RESULT_OK. Back presses walk the WebView history first, and onDestroy detaches
 * the login-state observers tied to this activity.
 */
package com.video.downloader.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.all.social.video.downloader.R
import unnamed.ActivityLoginBinding
import unnamed.DataBinding
import unnamed.FacebookHelper
import unnamed.LiveValue
import unnamed.LoginWebViewClient
import unnamed.WebChromeClientImpl

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    lateinit var binding: ActivityLoginBinding

    /**
     * Set only after the stub inflates a WebView; while it is null, back presses go straight to
     * the default handling.
     */
    var webView: WebView? = null

    companion object {
        const val DEFAULT_STATE: Int = 0
    }

    override fun onBackPressed() {
        val current = webView
        // Leaving the activity happens only once the WebView has no earlier page to return to.
        if (current != null && current.canGoBack()) {
            current.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.btnClose) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // The binding is built from the content view's children, so setContentView has to run
        // before it.
        binding = DataBinding.bindChildren(
            window.decorView.findViewById<ViewGroup>(android.R.id.content),
            0,
            R.layout.activity_login
        ) as ActivityLoginBinding

        binding.progressBarLayout.container.visibility = View.VISIBLE

        // Hide the action bar unless it was already hidden
        supportActionBar?.hide()

        binding.setLoginActivity(this)
        binding.btnClose.setOnClickListener(this)

        // A missing stub, or any throwable during inflation, gives null, and the else branch then
        // finishes the activity.
        val view: WebView? = try {
            binding.webViewStub.viewStub?.run {
                layoutResource = R.layout.layout_webview
                inflate() as WebView
            }
        } catch (ignore: Throwable) {
            null
        }

        if (view != null) {
            webView = view
            val webSettings = view.settings
            webSettings.javaScriptEnabled = true
            webSettings.databaseEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.useWideViewPort = true
            webSettings.setSupportZoom(true)
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            webSettings.builtInZoomControls = true

            // This enables third-party cookies for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)

            view.webViewClient = LoginWebViewClient(this, view)
            view.webChromeClient = WebChromeClientImpl(this)

            val url = intent.getStringExtra("load_url") ?: "https://m.facebook.com/watch"
            view.loadUrl(url)

            // dismiss when logged in
            if (intent.getBooleanExtra("dismiss_when_logged_in", false)) {
                // The observer is bound to this activity's lifecycle; the first true value sets
                // RESULT_OK and closes the screen, while false or null is ignored.
                FacebookHelper.loginState.observe(this) { loggedIn ->
                    if (loggedIn == true) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Drop every observer this activity registered on the login state
        val loginState = FacebookHelper.loginState
        // The main-thread check runs before the observer map is walked; entries attached to other
        // owners stay registered.
        LiveValue.assertMainThread("removeObservers")
        val iterator = loginState.observers.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.isAttachedTo(this)) {
                loginState.removeObserver(entry.key)
            }
        }
        super.onDestroy()
    }
}
