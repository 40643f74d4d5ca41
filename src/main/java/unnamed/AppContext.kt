/*
 * As the Application, it builds the process-wide singletons in onCreate, each after the ones it
 * depends on. It then registers the ad lifecycle for activity callbacks and for process foreground
 * and background changes.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.video.downloader.activity.MainActivity

/**
 * The Application. It creates and joins what the activities reach: the download manager, the
 * analytics counts, consent and the ad lifecycle.
 */
class AppContext : Application() {
    internal lateinit var downloadManager: DownloadManager

    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance works for everything created below.
        instance = this
        AnalyticsHelper.load(getSharedPreferences("analytics", MODE_PRIVATE))
        // Consent is set up before the AdsManager, because initialize and load check
        // canRequestAds.
        ConsentManager.init(this)
        downloadManager = DownloadManager(this)
        AppAdsLifecycle.mainActivityCls = MainActivity::class.java
        AppAdsLifecycle.preferences = getSharedPreferences("app_ads", MODE_PRIVATE)
        // The manager exists before the lifecycle is registered, so callbacks that reach it find
        // it.
        AppAdsLifecycle.manager = AdsManager(this)
        registerActivityLifecycleCallbacks(AppAdsLifecycle)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppAdsLifecycle)
    }

    fun getDownloadManager(): DownloadManager = downloadManager

    companion object {
        /**
         * getInstance throws if it is called before onCreate has run.
         */
        private lateinit var instance: AppContext

        @JvmStatic
        fun getInstance(): AppContext = instance
    }
}

