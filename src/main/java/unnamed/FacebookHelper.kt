package unnamed

import android.webkit.CookieManager

/**
 * The site login state, read from the web view's cookies. loginState tells observers when a
 * recorded change happens.
 */
object FacebookHelper {
    const val SITE_URL = "https://www.facebook.com"

    @JvmField
    val loginState = LiveValue(false)

    /** The last recorded state; setting it tells loginState's observers. */
    var loggedIn = false
        set(value) {
            field = value
            loginState.update(value)
        }

    /** Logged in while the site's cookies hold a user id. */
    @JvmStatic
    fun isLoggedIn(): Boolean {
        val cookies = try {
            CookieManager.getInstance().getCookie(SITE_URL)
        } catch (e: Throwable) {
            null
        } ?: return false
        return cookies.split(";").any { it.trim().startsWith("c_user=") }
    }

    @JvmStatic
    fun wasLoggedIn(): Boolean = loggedIn
}

