/*
 * Registers as a config provider, so a finished fetch ends the screen at once unless
 * waitForTimeout is set; otherwise the posted timeout ends it. finishLoading runs once: it cancels
 * the timer, unregisters, and offers the interstitial when showsAd allows. goOn then picks the
 * next screen from the arguments and remote flags. ReloadAppFragment changes only the placement
 * and the ad condition.
 */
package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.all.social.video.downloader.R
import com.video.downloader.activity.MainActivity

/**
 * The loading screen: waits for the remote config fetch (or the whole timeOutInMillis when
 * waitForTimeout), offers the interstitial, then opens the first-open screens or Home.
 */
open class LoadingFragment : BaseFragment(), ConfigProvider {
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { finishLoading() }
    /**
     * Keeps the config callback and the timeout from both finishing the screen.
     */
    private var done = false

    open val placement = "after_loading"

    open fun showsAd() = RemoteConfig.getBoolean("show_inters_after_loading") && AppAdsLifecycle.showInterInSplash

    override fun getConfig(): Map<String, Any> = emptyMap()

    override fun onRemoteConfigChanged(fetched: Boolean) {
        // With waitForTimeout set, the fetch result is ignored and only the timeout ends loading.
        if (!requireArguments().getBoolean("waitForTimeout")) finishLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_loading, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        RemoteConfig.providers.add(this)
        handler.postDelayed(timeout, requireArguments().getLong("timeOutInMillis"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(timeout)
        RemoteConfig.providers.remove(this)
    }

    private fun finishLoading() {
        val activity = mainActivity
        // Without an activity, or once detached, nothing happens, and done stays false so a later
        // call may still finish.
        if (done || activity == null || !isAdded) return
        done = true
        handler.removeCallbacks(timeout)
        RemoteConfig.providers.remove(this)
        if (showsAd()) AppAdsLifecycle.showInterstitialAd(activity, placement, UnitCallback { goOn(activity) }) else goOn(activity)
    }

    private fun goOn(activity: MainActivity) {
        val args = requireArguments()
        when {
            // A returning user goes straight to Home with any shared downloadUrl. A first open
            // tries language selection, then the tutorial, then Home.
            !args.getBoolean("isFirstOpen") -> activity.openHomeFragment(args.getString("downloadUrl") ?: "", false, false)
            RemoteConfig.getBoolean("show_select_language_at_first_open") -> activity.openLanguageSelection(false, true)
            RemoteConfig.getBoolean("show_tut_at_first_open") -> activity.openTutorialFragment(0L, true)
            else -> activity.openHomeFragment("", false, true)
        }
    }
}

/** The loading screen shown on a resume after idle; it ends on Home. */
class ReloadAppFragment : LoadingFragment() {
    override val placement = "reload_app"

    override fun showsAd() = AppAdsLifecycle.showInterWhenResume
}
