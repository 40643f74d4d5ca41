/*
 * WebView client for the login screen. It shows a login hint in the activity's toolbar while a
 * Facebook login page is loading, and records changes in the Facebook login state as an analytics
 * string. It flushes cookies when each page finishes. It keeps http and https navigation inside
 * the given WebView and hands other schemes to an external activity.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.video.downloader.activity.LoginActivity;

public final class LoginWebViewClient extends WebViewClient {
    public final LoginActivity activity;
    public final WebView webView;

    public LoginWebViewClient(LoginActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // flush writes cookies set by the page to persistent storage, so the login session is not
        // lost if the process ends.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogUtils.log("LoginActivityWebViewClient onPageStarted " + url);
        // Prefix match on the two login URLs, so query strings after them still show the hint. Any
        // other host or path, or a null url, hides it.
        if (url != null && (url.startsWith("https://m.facebook.com/login") || url.startsWith("https://www.facebook.com/login"))) {
            this.activity.getBinding().toolbarLayout.loginHint.setVisibility(View.VISIBLE);
        } else {
            this.activity.getBinding().toolbarLayout.loginHint.setVisibility(View.GONE);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Record a change of the Facebook login state
        boolean loggedIn = FacebookHelper.isLoggedIn();
        // Checked on every resource request, which WebView calls off the main thread. Comparing
        // against the stored state means the analytics value is written only when the state flips,
        // not once per request.
        if (FacebookHelper.wasLoggedIn() != loggedIn) {
            FacebookHelper.INSTANCE.setLoggedIn(loggedIn);
            if (loggedIn) {
                AnalyticsHelper.putString("facebook_login", "yes");
            } else {
                AnalyticsHelper.putString("facebook_login", "no");
            }
        }

        // The default response is null, which lets WebView load the resource itself.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The method returns true on every path, so WebView never navigates on its own. http and
        // https URLs are loaded explicitly through loadUrl, and other schemes either open an
        // external activity or are dropped.
        Uri uri = null;
        String urlString = null;
        if (request != null) {
            uri = request.getUrl();
        }

        if (uri != null) {
            urlString = uri.toString();
        }

        if (urlString != null) {
            // http: is checked first; both http: and https: end in the same loadUrl call on the
            // held WebView.
            if (!urlString.startsWith("http:")) {
                if (urlString.startsWith("https:")) {
                    this.webView.loadUrl(urlString);
                } else {
                    // Non-web schemes are handed to an app that can open them
                    Intent intent = new Intent("android.intent.action.VIEW", request.getUrl());
                    PackageManager pm = this.activity.getPackageManager();
                    // MATCH_ALL, so the lookup is not limited to default-category activities.
                    if (pm.resolveActivity(intent, PackageManager.MATCH_ALL) != null) {
                        // Returning true here has the same effect as the fall-through return
                        // below.
                        ActivityLauncher.start(this.activity, intent);
                        return true;
                    }
                }
            } else {
                this.webView.loadUrl(urlString);
            }
        }

        // Also reached when the URL is null or no activity handles the scheme; in both cases
        // nothing loads.
        return true;
    }
}
