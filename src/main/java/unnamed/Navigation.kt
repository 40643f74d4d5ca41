package unnamed

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/** Shows a screen in MainActivity's container and records its tag in fragmentTags. */
class NavigationAction(private val activity: MainActivity, private val fragment: Fragment, private val tag: String) {
    fun invoke() {
        if (activity.isDestroyed) return
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag).commitAllowingStateLoss()
        if (activity.fragmentTags.lastOrNull() != tag) activity.fragmentTags.add(tag)
    }
}

/** Offers the interstitial placed on the screen's tag; navigates once it is closed or when none shows. */
class InterstitialRunnable(
    private val isFirstOpen: Boolean?,
    private val tag: String,
    private val activity: MainActivity,
    private val action: NavigationAction,
    kind: Int,
    flag: Boolean
) : Runnable {
    override fun run() {
        val placement = if (isFirstOpen == true) "${tag}_first_open" else tag
        AppAdsLifecycle.showInterstitialAd(activity, placement, UnitCallback { action.invoke() })
    }
}

/** Marks MainActivity's pause; a resume after reload_app_when_idle_time seconds (0: never) reloads. */
object IdleTimeout : DefaultLifecycleObserver {
    var idleReloadShown = false
    var pausedAt: Long? = null

    fun isTimedOut(): Boolean {
        val secs = RemoteConfig.getLong("reload_app_when_idle_time")
        val at = pausedAt ?: return false
        return secs > 0L && System.currentTimeMillis() - at >= secs * 1000L
    }

    override fun onPause(owner: LifecycleOwner) {
        // A recreation (theme, night mode) or a quit is no idle pause.
        val activity = owner as MainActivity
        if (!activity.isChangingConfigurations && !activity.isFinishing) pausedAt = System.currentTimeMillis()
    }
}
