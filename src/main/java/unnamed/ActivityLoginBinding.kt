/*
 * Finds the login screen's views once, at construction, and groups them into one holder per
 * included layout.
 */
package unnamed

import android.view.View
import android.view.ViewStub
import com.all.social.video.downloader.R
import com.video.downloader.activity.LoginActivity

/** The views of activity_login; its includes and the web view's stub have holders of their own. */
class ActivityLoginBinding(root: View) {
    @JvmField
    val toolbarLayout = LoginToolbarBinding(root.findViewById<View>(R.id.toolbarLayout)!!)
    /**
     * The !! calls throw at construction if the layout lacks one of these ids.
     */
    val progressBarLayout = LoginProgressBinding(root.findViewById<View>(R.id.progressBarLayout)!!)
    /**
     * Unlike the other views, a missing stub is not asserted, so the holder may hold null.
     */
    val webViewStub = ViewStubHolder(root.findViewById<ViewStub>(R.id.webViewStub))
    val btnClose: View = root.findViewById<View>(R.id.btnClose)!!
    private var loginActivity: LoginActivity? = null

    fun setLoginActivity(activity: LoginActivity) {
        loginActivity = activity
    }
}

/**
 * Holds the login hint of the included toolbar layout.
 */
class LoginToolbarBinding(root: View) {
    @JvmField
    val loginHint: View = root.findViewById<View>(R.id.loginHint)!!
}

class LoginProgressBinding(val container: View)

class ViewStubHolder(val viewStub: ViewStub?)
