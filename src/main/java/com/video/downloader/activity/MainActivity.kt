/*
 * The main activity hosts every screen of the app as a fragment and routes between them. onCreate
 * sets up several things in order: theme, night mode and language from preferences; consent;
 * remote config defaults merged from several providers; a config fetch; ad preloading; billing. It
 * then picks the first screen from the restored fragments, the saved language and the previously
 * recorded version code. Navigation goes through navigateToFragment, which may run an interstitial
 * first, and fragmentTags is the screen history that handleBack reads to reopen the previous
 * screen or exit. Shared static state in IdleTimeout and RemoteConfig is read in onResume and
 * across navigation.
 */
package com.video.downloader.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.all.social.video.downloader.R
import com.android.billingclient.api.BillingClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.common.api.ApiException
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.remoteConfig
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AnalyticsHelper
import unnamed.AppAdsLifecycle
import unnamed.AppContext
import unnamed.BillingManager
import unnamed.CellularDownloadCallback
import unnamed.CellularDownloadDialog
import unnamed.CompatChecks
import unnamed.ConfigProvider
import unnamed.ConsentFailureListener
import unnamed.ConsentManager
import unnamed.ConsentUpdateListener
import unnamed.DataBinding
import unnamed.DownloadBottomSheet
import unnamed.DownloadItem
import unnamed.DownloadManager
import unnamed.DownloadStats
import unnamed.DownloadedHistoryFragment
import unnamed.EventFilter
import unnamed.FetchCompleteListener
import unnamed.HomeFragment
import unnamed.IdleTimeout
import unnamed.IndexedAction
import unnamed.IndexedCallback
import unnamed.InterstitialRunnable
import unnamed.LoadingFragment
import unnamed.MainActivityRunnable
import unnamed.MainBinding
import unnamed.MapEntryConsumer
import unnamed.MediaSources
import unnamed.MultiTypeDispatcher
import unnamed.NavigationAction
import unnamed.LogUtils
import unnamed.NotificationHelper
import unnamed.ParserUtils
import unnamed.PlayCoreLogger
import unnamed.PurchaseObserver
import unnamed.QuitConfirmDialog
import unnamed.RatingDialog
import unnamed.ReloadAppFragment
import unnamed.RemoteConfig
import unnamed.RemoteConfigListener
import unnamed.ReviewConnectionTask
import unnamed.ReviewErrorCodes
import unnamed.ReviewHelper
import unnamed.ReviewRequestTask
import unnamed.ReviewService
import unnamed.SelectLanguageFragment
import unnamed.SettingsFragment
import unnamed.ShopDialog
import unnamed.SourceIconResolver
import unnamed.StartupListener
import unnamed.TaskHelper
import unnamed.TokenListener
import unnamed.TutorialFragment

/**
 * fragmentTags is maintained alongside the FragmentManager, which onCreate, onResume and the open*
 * methods clear but never push to here, so back handling depends on the tags the navigation action
 * records.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate and closed in onDestroy; openShopDialog returns without doing anything
     * while it is null.
     */
    var billingManager: BillingManager? = null

    /**
     * Assigned by openShopDialog before any billing check, so the requested item is kept even when
     * no shop dialog ends up being shown.
     */
    var pendingDownload: DownloadItem? = null

    var contentContainer: ViewGroup? = null

    // Tags of the screens opened so far
    val fragmentTags = ArrayList<String>()

    /**
     * Set only when onCreate restores a SettingsFragment on top; the next back press on Home then
     * shows a toast and clears the flag instead of finishing, so a second press exits.
     */
    val exitPending = AtomicBoolean(false)
    /**
     * Read and cleared in onResume, which then asks for POST_NOTIFICATIONS with request code 1001,
     * the code onRequestPermissionsResult checks for.
     */
    val permissionRequestPending = AtomicBoolean(false)

    /**
     * Built in onCreate with a download_count threshold of 2; handleBack reads its reviewInfo and
     * thresholds to decide whether the rating dialog is shown.
     */
    var reviewHelper: ReviewHelper? = null

    /**
     * The order matters here: setTheme and the night mode must be applied before setContentView
     * inflates the layout, and RemoteConfig must have its providers and local prefs before the
     * getLong calls that choose the first screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (CompatChecks.isPostNotificationsSupported()) {
            TaskHelper.attach(TaskHelper.create(this), StartupListener(this, 1))
        }

        val isDarkMode: Boolean

        // Stored values 1 to 11 select the numbered themes; 0, the default when nothing is stored,
        // or any other number falls back to AppTheme.
        val themeId = when (ParserUtils.prefs(baseContext)
            .getInt("pref_theme_color", 0)) {
            1 -> R.style.AppTheme1
            2 -> R.style.AppTheme2
            3 -> R.style.AppTheme3
            4 -> R.style.AppTheme4
            5 -> R.style.AppTheme5
            6 -> R.style.AppTheme6
            7 -> R.style.AppTheme7
            8 -> R.style.AppTheme8
            9 -> R.style.AppTheme9
            10 -> R.style.AppTheme10
            11 -> R.style.AppTheme11
            else -> R.style.AppTheme
        }
        setTheme(themeId)

        val preferences = ParserUtils.prefs(baseContext)
        // On the first launch no flag exists, so the system night mode is used and stored; e.g.
        // system dark mode gives UI_MODE_NIGHT_YES, true is saved, and later launches follow the
        // stored flag even if the system setting changes.
        if (preferences.contains("pref_dark_mode")) {
            isDarkMode = preferences.getBoolean("pref_dark_mode", false)
        } else {
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            isDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES
            preferences.edit().putBoolean("pref_dark_mode", isDarkMode).apply()
        }

        // Only on a fresh start; when the activity is recreated from saved state, the default
        // night mode already set is left untouched.
        if (savedInstanceState == null) {
            if (isDarkMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        // Apply the saved language
        val prefs = ParserUtils.prefs(applicationContext)
        // An empty tag means no language has been chosen yet, and the device locale stays; the
        // same value later decides whether this counts as a first open.
        val langTag = prefs.getString("pref_language_code", "") ?: ""
        if (langTag.isNotEmpty()) {
            applyLanguage(langTag)
        }

        // data binding
        setContentView(R.layout.activity_main)
        val binding = DataBinding.bindChildren(
            window.decorView.findViewById<ViewGroup>(android.R.id.content), 0, R.layout.activity_main
        ) as MainBinding

        // Initialize billing manager
        billingManager = BillingManager(applicationContext)

        // --- Request consent information ---
        val consentCallback = IndexedCallback(29)
        // The same action object is given to both the success and the failure listener of the
        // consent request.
        val consentAction = IndexedAction(25)
        ConsentManager.consentInformation.requestConsentInfoUpdate(
            this,
            ConsentManager.consentRequestParams,
            ConsentUpdateListener(this, consentAction, consentCallback),
            ConsentFailureListener(consentAction))

        // gathering remote configurations
        val configList = arrayListOf<ConfigProvider>(AppAdsLifecycle, billingManager!!)
        // Provider order is AppAdsLifecycle, the billing manager, every source resolver, and then
        // the fallback; when defaults are merged below, a later provider wins on a duplicate key.
        configList.addAll(SourceIconResolver.sources)
        configList.add(SourceIconResolver.fallback)

        // Tutorial animation settings
        val animConfig = mapOf<String, Any>("delay" to 1000, "fade_duration" to 800)
        val animConfigJson = JSONObject()
        // JSONObject.put can throw for values it does not accept; the exception is dropped, and
        // the object keeps whatever entries were put before it.
        try {
            for (entry in animConfig.entries) {
                animConfigJson.put(entry.key, entry.value)
            }
        } catch (ignored: Exception) {
        }

        // Base defaults for every remote key; any provider whose getConfig returns the same key
        // overrides the value here, e.g. a provider returning free_daily_download replaces the 10.
        val defaultConfig = mapOf<String, Any>(
            // Free downloads per day
            "free_daily_download" to 10,

            // The link to the demo video
            "demo_video_link" to "https://x.com/demo_account/status/1000000000000000001",

            // Splash duration (seconds) to load remote config
            "splash_screen_timeout_secs" to 5,

            // Show the tutorial at first open
            "show_tut_at_first_open" to true,

            // Tutorial animation settings
            "first_tut_anim_config" to animConfigJson,

            // Show "select language" screen at first open
            "show_select_language_at_first_open" to true,

            // Idle time after which the app is reloaded
            "reload_app_when_idle_time" to 0L,

            // Maximum allowed time (seconds) for reloading the app
            "reload_app_startup_time_secs" to 5L,

            // Show confirmation popup when back to quit app
            "exit_confirm_popup" to false,

            // Link to the privacy policy
            "privacy_url" to "https://privacy.example",

            // Show interstitial ads in second screens
            "show_inters_second_screen" to false,

            // Show interstitial ads when the download button in the tutorial is clicked
            "show_inter_click_tut_download" to false,

            // Enabled Banner Ads in Home screen
            "enabled_home_banner_ads" to false,

            // Enabled Banner Ads in Downloaded History screen
            "enabled_history_banner_ads" to false,

            // Enabled native ads in Home screen
            "enabled_home_native_ads" to false,

            // Enabled native ads in Downloaded History screen
            "enabled_history_native_ads" to false,

            // Enabled show interstitial ads after user close Video Player
            "enabled_show_inters_after_player" to false,
            // Enabled show app open ads after user close Video Player
            "enabled_show_app_open_after_player" to false,

            // Enabled/disabled show interstitial ads after first tutorial
            "show_inters_after_first_tut" to false,

            // Time for reloading interstitial ads on resume
            "time_reload_show_inters_resumed" to 0L,

            // Height ratio of native ads on the device screen
            "native_ads_height_ratio" to 0.15,
            // Device height for banners in Home screen
            "device_height_home_banner" to 9999,
            // Device height for banners in Downloaded History screen
            "device_height_history_banner" to 9999,
            // Media sources with downloading disabled
            "disabled_media_sources" to MediaSources.defaultDisabled,

            // Show interstitial ads right after the loading screen
            "show_inters_after_loading" to true,

            // Show interstitial ads when going back from a second screen
            "show_inters_from_second_screen" to false
        )

        val providers = RemoteConfig.providers
        // RemoteConfig.providers is a shared list, so it is cleared before filling; otherwise each
        // recreation of the activity would append the same providers again.
        providers.clear()
        providers.addAll(configList)

        // local settings
        RemoteConfig.localPrefs = applicationContext.getSharedPreferences("local_config", Context.MODE_PRIVATE)
        // Local overrides live for one launch only. When save_local_config is not set, the whole
        // file is wiped; the flag itself is then removed, so values saved with the flag survive
        // exactly the next start and are cleared on the one after.
        if (!RemoteConfig.getLocalBoolean("save_local_config")) {
            val localPrefs = RemoteConfig.localPrefs
            if (localPrefs != null) {
                val editor = localPrefs.edit()
                editor.clear()
                editor.apply()
            }
        }
        val localPrefs = RemoteConfig.localPrefs
        if (localPrefs != null) {
            val editor = localPrefs.edit()
            editor.remove("save_local_config")
            editor.apply()
        }

        // The source and the remote config are handed to FetchCompleteListener; the source's task
        // (fetchTask) is given to the billing connection and to this activity's dispatcher further
        // down.
        val fetchSource = TaskCompletionSource<Any>()
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.fetch(120L) // minimum fetch interval in seconds
            .addOnCompleteListener(FetchCompleteListener(1, remoteConfig, fetchSource))

        // Merge order: the base map first, then each provider's entries overwrite keys in
        // configList order; the merged copy becomes the Firebase defaults, used until fetched
        // values are activated.
        val mapDefaultConfig = HashMap<String, Any>()
        mapDefaultConfig.putAll(defaultConfig)
        for (item in configList) {
            for (entry in item.getConfig().entries) {
                mapDefaultConfig[entry.key] = entry.value
            }
        }
        remoteConfig.setDefaultsAsync(mapDefaultConfig.toMap())

        providers.clear()
        providers.addAll(configList)
        RemoteConfig.setUseLocal(false)
        val fetchTask = fetchSource.task

        // Preload Ads (Interstitial / AppOpen / Native ...)
        AppAdsLifecycle.showAppOpenAd(this)
        AppAdsLifecycle.showAdOnMain(this)

        val billing = billingManager
        if (billing != null) {
            // Start the billing connection
            billing.billingClient.startConnection(MultiTypeDispatcher(11, billing, fetchTask))
            // Observe purchases
            billing.purchasesState.observe(this, PurchaseObserver(5, billing, this))
        }

        val downloadManager = AppContext.getInstance().getDownloadManager()
        // Read here, before it is overwritten with the current version code further down; 0
        // together with an empty language tag is treated as a first open.
        val prevVersion = AnalyticsHelper.prevVersionCode
        val fragments = supportFragmentManager.fragments

        // A non-empty list means the FragmentManager restored fragments after recreation; the
        // history is rebuilt as Home, plus Settings when Settings is on top, instead of opening a
        // new screen.
        if (fragments.isNotEmpty()) {
            val topFragment = fragments.last()
            fragmentTags.clear()
            fragmentTags.add("FragmentHome")
            if (topFragment is SettingsFragment) {
                fragmentTags.add("FragmentSettings")
                exitPending.set(true)
            }
        } else {
            // Only on a fresh start: the open counter is incremented in memory and persisted, and
            // this count later gates the review request and the rating dialog.
            downloadManager.initSource.task.addOnCompleteListener(MultiTypeDispatcher(downloadManager, 12))
            // --- Count app open
            val editor = AnalyticsHelper.preferences.edit()
            editor.putLong("app_open_count", ++AnalyticsHelper.appOpenCount)
            editor.apply()

            // Example: fresh install, so the tag is empty and prevVersion is 0, which leads to the
            // first-open loading screen with a fixed 10000 ms timeout and no URL.
            if (langTag.isNotEmpty() || prevVersion != 0) {
                // Download URL from the intent, if any
                val downloadUrl = extractDownloadUrl(intent)

                // A shared or pushed URL marks the idle reload as already handled, so the next
                // onResume does not replace the screen that will handle the URL.
                if (downloadUrl.isNotEmpty()) {
                    IdleTimeout.idleReloadShown = true
                }

                // Seconds are converted to milliseconds; the default of 5 gives a 5000 ms loading
                // screen. A value of 0 or less, or an active purchase, goes straight to Home
                // without an interstitial.
                val timeoutSecs = RemoteConfig.getLong("splash_screen_timeout_secs")
                if (timeoutSecs > 0L) {
                    // Show the loading screen with ads unless a purchase is active
                    val manager = billingManager
                    if (manager == null || !manager.hasActivePurchase()) {
                        AppAdsLifecycle.setInterstitialPending()

                        IdleTimeout.idleReloadShown = true

                        openLoadingFragment(false, timeoutSecs * 1000L, downloadUrl)
                    } else {
                        openHomeFragment(downloadUrl, false, false)
                    }
                } else {
                    openHomeFragment(downloadUrl, false, false)
                }
            } else { // Show first time
                openLoadingFragment(true, 10000L, "")
            }
        }

        // The activity's own dispatcher is attached last, after billing has already been given the
        // same task.
        fetchTask.addOnCompleteListener(MultiTypeDispatcher(this, 25))

        /* Review phase ... */
        val reviewInfoConfig = mapOf<String, Any>("download_count" to 2)

        reviewHelper = ReviewHelper(applicationContext, reviewInfoConfig)

        val helper = reviewHelper
        // The review flow is requested only once per helper, when no review info is held yet and
        // the app has been opened at least twice.
        if (helper != null && helper.reviewInfo == null && AnalyticsHelper.appOpenCount >= 2L) {
            val dispatcher = helper.reviewManager
            if (dispatcher != null) {
                // Request the in-app review flow
                val service = dispatcher.target as ReviewService
                val logger = ReviewService.logger
                logger.info("requestInAppReview (%s)", service.packageName)
                val connection = service.connection
                val reviewTask: Task<Any>
                // Without a connection, a failed task is built with code -1; its message reads
                // "Review Error(-1): " followed by the known text and anchor for -1, or by nothing
                // when no text is registered.
                if (connection == null) {
                    if (Log.isLoggable("PlayCore", Log.ERROR)) {
                        Log.e("PlayCore",
                            PlayCoreLogger.format(logger.tag, "Play Store app is either not installed or not the official version"))
                    }
                    val messages = ReviewErrorCodes.messages
                    val message = String.format(Locale.getDefault(), "Review Error(%d): %s", -1,
                        if (messages.containsKey(-1))
                            messages[-1] as String +
                                " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#" +
                                ReviewErrorCodes.anchors[-1] as String + ")"
                        else "")
                    reviewTask = Tasks.forException(ApiException(Status(-1, message)))
                } else {
                    // With a connection, the request runs on the connection's handler thread and
                    // completes the source from there, so the result arrives asynchronously.
                    val source = TaskCompletionSource<Any>()
                    val request = ReviewRequestTask(service, source, source)
                    connection.getHandler().post(ReviewConnectionTask(connection, source, source, request))
                    reviewTask = source.task
                }
                // Both branches deliver the outcome to the same helper dispatcher, whether it is a
                // failure or real review info.
                reviewTask.addOnCompleteListener(MultiTypeDispatcher(helper, 29))
            }
        }

        // On a missing package the version code falls back to 0, which is then stored as the
        // previous version.
        val versionCode: Int = try {
            val packageInfo = baseContext.packageManager.getPackageInfo(baseContext.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }

        // Only upgrades from a recorded version between 1 and 25 inclusive run the delayed task
        // after 1 second; e.g. coming from 20 runs it, but 26 or a fresh install (0) does not.
        if (prevVersion in 1..25) {
            Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this, 1), 1000L)
        }

        // --- Remember current version for next time
        AnalyticsHelper.prevVersionCode = versionCode
        val versionEditor = AnalyticsHelper.preferences.edit()
        versionEditor.putInt("prev_app_version_code", versionCode)
        versionEditor.apply()

        // Request the FCM token
        try {
            // Any Throwable from the messaging library is swallowed so a failure there never stops
            // startup.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenListener(9))
        } catch (ignored: Throwable) {
        }

        // Save settings of notification for downloading status
        if (NotificationHelper.instance != null) {
            // The stored download-notification flag is resynced with the system state on each
            // launch, so a change made in system settings is picked up.
            val enabled = NotificationHelper.isEnabled(baseContext)
            ParserUtils.prefs(baseContext).edit().putBoolean("pref_noti5_download", enabled).apply()
        }

        val allPrefs = baseContext.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE).all
        allPrefs.forEach(MapEntryConsumer(EventFilter(6)))
    }

    override fun onDestroy() {
        // The client is closed only when not already CLOSED, because the connection is started
        // only inside onCreate.
        val billing = billingManager
        if (billing != null) {
            val client = billing.billingClient
            if (client.connectionState != BillingClient.ConnectionState.CLOSED) {
                client.endConnection()
            }
        }
        val downloadManager = AppContext.getInstance().getDownloadManager()
        // retainOnDestroy keeps the download list for one destroy only: it is reset to false every
        // time, so the next destroy clears the items and pending queue unless the flag is set
        // again.
        val retain = downloadManager.retainOnDestroy
        if (!retain.get()) {
            downloadManager.itemsState.update(ArrayList<Any>())
            downloadManager.pendingItems.clear()
        }
        retain.set(false)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // An intent without a URL is ignored, and the current screen stays as it is.
        val downloadUrl = extractDownloadUrl(intent)
        if (downloadUrl.isEmpty()) {
            return
        }

        // Download url from either a Firebase message or a url shared from another app
        IdleTimeout.idleReloadShown = true
        openHomeFragment(downloadUrl, false, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the 1001 request counts, and only when its first result was granted; a denial
        // leaves the stored flag unchanged.
        if (NotificationHelper.instance != null && requestCode == 1001 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            ParserUtils.prefs(baseContext).edit().putBoolean("pref_noti5_download", true).apply()
        }
    }

    override fun onResume() {
        super.onResume()
        val pausedAt = IdleTimeout.pausedAt
        // A null or zero pausedAt means no pause was recorded, so nothing is reloaded.
        val wasPaused = pausedAt != null && pausedAt > 0L
        LogUtils.log("IdleTimeout MainActivity resume " + wasPaused + ", " + IdleTimeout.idleReloadShown)

        // idleReloadShown, set when a URL or the loading screen is being shown, suppresses the
        // reload once; both values are reset below, so each pause triggers at most one check.
        if (wasPaused && !IdleTimeout.idleReloadShown) {
            // On an idle timeout, config is refetched, ads are preloaded and a reload screen is
            // shown for reload_app_startup_time_secs; the default 5 gives 5000 ms with
            // waitForTimeout false.
            if (IdleTimeout.isTimedOut()) {
                LogUtils.log("IdleTimeout reloadAppWithNewAds")
                val remoteConfig = Firebase.remoteConfig
                remoteConfig.fetch(120L).addOnCompleteListener(RemoteConfigListener(remoteConfig))
                AppAdsLifecycle.showAppOpenAd(this)
                AppAdsLifecycle.showAdOnMain(this)
                val timeOutInMillis = RemoteConfig.getLong("reload_app_startup_time_secs") * 1000L
                fragmentTags.clear()
                val fragment = ReloadAppFragment()
                val args = Bundle()
                args.putLong("timeOutInMillis", timeOutInMillis)
                args.putBoolean("waitForTimeout", false)
                fragment.arguments = args
                navigateToFragment(fragment, "FragmentReloadApp", false)
            } else if (RemoteConfig.getLong("time_reload_show_inters_resumed") > 0L) {
                val timeOutInMillis = RemoteConfig.getLong("time_reload_show_inters_resumed") * 1000L
                fragmentTags.clear()
                val fragment = ReloadAppFragment()
                val args = Bundle()
                args.putLong("timeOutInMillis", timeOutInMillis)
                args.putBoolean("waitForTimeout", true)
                fragment.arguments = args
                navigateToFragment(fragment, "FragmentReloadApp", false)
            }
        }
        IdleTimeout.pausedAt = null
        IdleTimeout.idleReloadShown = false

        // The flag is cleared before the check, so the permission prompt is attempted at most once
        // per request.
        if (permissionRequestPending.get()) {
            permissionRequestPending.set(false)
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (NotificationHelper.instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
            }
        }
    }

    /**
     * Stops if the activity is going away, since dialogs and fragment transactions would fail on a
     * destroyed activity.
     */
    fun startDownload(item: DownloadItem, firstDownload: Boolean) {
        if (isDestroyed || isFinishing) {
            return
        }

        val downloadManager = AppContext.getInstance().getDownloadManager()

        // On cellular, enqueuing is left to the dialog's callback, and the first-download
        // interstitial is shown only on the direct path here.
        if (DownloadManager.isOnCellular(baseContext)) {
            val dialog = CellularDownloadDialog(item, CellularDownloadCallback(downloadManager, item, this, firstDownload))
            dialog.show(supportFragmentManager, "DialogDownloadWithCellular")
        } else {
            downloadManager.enqueue(item, false)
            if (firstDownload) {
                AppAdsLifecycle.showInterstitialAd(this, "enqueue_download")
            }
        }

        // Log download item
        DownloadStats.logDownloadLink("download_link_start", item.url, item.source, null)
        // Count daily download
        AnalyticsHelper.putLong("daily_download_count", ++DownloadStats.dailyDownloadCount)

        // Any open download bottom sheet is closed with state loss allowed, so this can run after
        // onSaveInstanceState.
        val sheet = supportFragmentManager.findFragmentByTag("BottomSheetDownload")
        if (sheet is DownloadBottomSheet) {
            sheet.dismissAllowingStateLoss()
        }
    }

    /**
     * Returns an empty string for a null intent, for no extras, or when nothing matches; callers
     * treat empty as "no download".
     */
    fun extractDownloadUrl(intent: Intent?): String {
        var downloadUrl = ""
        if (intent == null) {
            return downloadUrl
        }

        val extras = intent.extras
        if (extras != null) {
            // Messages delivered through FCM carry a message id
            // The "gid" keys are read only for messages with an FCM message id. A direct URL takes
            // priority over the configured video list.
            if (extras.containsKey("google.message_id")) {
                if (extras.containsKey("gid.download_url")) {
                    downloadUrl = extras.getString("gid.download_url", "")
                } else if (extras.containsKey("gid.key_get_videos")) {
                    val keyGetVideos = extras.getString("gid.key_get_videos", "")
                    if (keyGetVideos.isNotEmpty()) {
                        val json = RemoteConfig.getString(keyGetVideos)
                        // A blank or unparsable JSON array gives an empty list, which leaves the
                        // URL empty so the shared-text fallback below applies.
                        val videoList: List<String> = if (json.isBlank()) {
                            emptyList()
                        } else {
                            try {
                                val array = JSONArray(json)
                                val length = array.length()
                                val list = ArrayList<String>(length)
                                for (i in 0 until length) {
                                    list.add(array.getString(i))
                                }
                                list
                            } catch (e: Exception) {
                                emptyList()
                            }
                        }
                        if (videoList.isNotEmpty()) {
                            // Rotate through the configured videos on each message
                            val rotationPrefs = baseContext.getSharedPreferences("video_rotation_store", Context.MODE_PRIVATE)
                            val stored = rotationPrefs.getInt(keyGetVideos, 0)
                            // A stored index that is out of range, e.g. after the list shrank,
                            // restarts at 0. Example with 3 videos: stored 1 picks index 1 and
                            // saves 2; stored 2 picks index 2 and saves 0.
                            val index = if (stored < videoList.size) stored else 0
                            downloadUrl = videoList[index]
                            val editor = rotationPrefs.edit()
                            editor.putInt(keyGetVideos, (index + 1) % videoList.size)
                            editor.apply()
                        }
                    }
                }
                LogUtils.log("getDownloadUrlFromIntent: " + extras.getString("gid.key_get_videos", "") + " , " + downloadUrl)
            }

            // Check does the Intent contain values of regular share text URL from other app
            if (downloadUrl.isEmpty()) {
                // getString returns null when EXTRA_TEXT is absent, which becomes empty; the whole
                // shared text is used as the URL as it stands.
                downloadUrl = extras.getString(Intent.EXTRA_TEXT) ?: ""
            }
        }

        return downloadUrl
    }

    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Home always allows an interstitial, and other screens need show_inters_second_screen only
     * when checkInterstitialAdsSecondScreen is true; e.g. Settings with the default false config
     * skips the ad and runs the action at once.
     */
    fun navigateToFragment(fragment: Fragment,
                           tag: String,
                           showInterstitialAds: Boolean = true,
                           checkInterstitialAdsSecondScreen: Boolean = true) {
        val action = NavigationAction(this, fragment, tag)

        val allowInterstitial: Boolean
        if (checkInterstitialAdsSecondScreen && fragment !is HomeFragment) {
            allowInterstitial = RemoteConfig.getBoolean("show_inters_second_screen")
        } else {
            allowInterstitial = true
        }

        // Show interstitial ads on the UI thread if the configuration allows it
        if (showInterstitialAds && allowInterstitial) {
            val args = fragment.arguments
            // Null when the fragment has no arguments, e.g. DownloadedHistoryFragment or
            // SettingsFragment opened from handleBack.
            val isFirstOpen = args?.getBoolean("isFirstOpen")

            // When ads may be shown, the navigation action is handed to InterstitialRunnable
            // instead of being invoked here.
            this.runOnUiThread(InterstitialRunnable(isFirstOpen, tag, this, action, 9, false))
            return
        }

        // Without ads
        action.invoke()
    }

    /**
     * Fragments / Screens
     */
    fun openHomeFragment(downloadUrl: String, showInterstitialAds: Boolean, firstOpen: Boolean) {
        // HomeFragment reads isFirstOpen and an optional downloadUrl, which is an empty string
        // when there is nothing to download.
        val fragment = HomeFragment()
        val args = Bundle()

        args.putBoolean("isFirstOpen", firstOpen)
        args.putString("downloadUrl", downloadUrl)
        fragment.arguments = args

        navigateToFragment(fragment, "FragmentHome", showInterstitialAds)
    }

    /**
     * The loading screen never shows an interstitial itself; timeOutInMillis bounds how long it
     * waits.
     */
    fun openLoadingFragment(firstOpen: Boolean, timeOutInMillis: Long, downloadUrl: String) {
        // Clear the screen history before showing the loading screen
        fragmentTags.clear()

        val fragment = LoadingFragment()
        val args = Bundle()

        args.putBoolean("isFirstOpen", firstOpen)
        args.putLong("timeOutInMillis", timeOutInMillis)
        args.putString("downloadUrl", downloadUrl)
        fragment.setArguments(args)

        navigateToFragment(fragment, "FragmentLoading", false)
    }

    /**
     * Passes 0 as timeCheckShowInters.
     */
    fun showTutorialDefault(firstOpen: Boolean = false) {
        openTutorialFragment(0, firstOpen)
    }

    fun openTutorialFragment(timeCheckShowInters: Long, firstOpen: Boolean) {
        // Clear the screen history on first open
        if (firstOpen) {
            fragmentTags.clear()
        }

        val fragment = TutorialFragment()
        val args = Bundle()

        args.putBoolean("isFirstOpen", firstOpen)
        args.putLong("timeCheckShowInters", timeCheckShowInters)
        fragment.arguments = args
        // The tutorial is not HomeFragment, so with the defaults its interstitial depends on
        // show_inters_second_screen.
        navigateToFragment(fragment, "FragmentTutorial")
    }

    fun openLanguageSelection(showInterstitialAds: Boolean, firstOpen: Boolean) {
        // Clear the screen history on first open
        if (firstOpen) {
            fragmentTags.clear()
        }

        val fragment = SelectLanguageFragment()
        val args = Bundle()

        args.putBoolean("isFirstOpen", firstOpen)
        fragment.arguments = args
        // On first open the second-screen check is skipped, so only showInterstitialAds decides
        // whether an ad is shown.
        val checkInterstitialAdsSecondScreen = !firstOpen
        navigateToFragment(fragment, "SelectLanguageFragment", showInterstitialAds,
            checkInterstitialAdsSecondScreen)
    }

    fun handleBack() {
        val fragments = supportFragmentManager.fragments
        // With no fragment at all, back exits, either directly or through the quit dialog.
        if (fragments.isEmpty()) {
            if (RemoteConfig.getBoolean("exit_confirm_popup")) {
                showQuitConfirm()
            } else {
                finish()
            }
            return
        }
        if (fragmentTags.isEmpty()) {
            return
        }

        val preFragment: String = fragmentTags.last()
        // Back does nothing on the loading screen, or when the language or tutorial screen is the
        // only entry in the history, i.e. during first-open onboarding.
        if (preFragment == "FragmentLoading" ||
            ((preFragment == "SelectLanguageFragment" || preFragment == "FragmentTutorial") &&
                    fragmentTags.size == 1)
        ) {
            // back is disabled on these screens
        } else if (preFragment == "FragmentHome") {
            val helper = reviewHelper
            if (helper != null && helper.reviewManager != null && helper.reviewInfo != null && AnalyticsHelper.appOpenCount >= 2L) {
                val lastAskTime = AnalyticsHelper.lastAskRatingTime
                // Ask again only after at least two days
                if ((System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toInt() - (lastAskTime / DateUtils.DAY_IN_MILLIS).toInt() >= 2) {
                    var isMatch = true
                    for (entry in helper.thresholds.entries) {
                        val cur = AnalyticsHelper.getCount(entry.key)
                        // Every count must reach its threshold before the rating dialog is shown
                        if (cur < (entry.value as Number).toLong()) {
                            isMatch = false
                            break
                        }
                    }

                    // Showing the dialog records the time, logs the event and consumes this back
                    // press, so the app does not exit as well.
                    if (isMatch) {
                        RatingDialog(helper).show(supportFragmentManager, "FragmentRating")
                        AnalyticsHelper.lastAskRatingTime = System.currentTimeMillis()
                        val editor = AnalyticsHelper.preferences.edit()
                        editor.putLong("last_ask_rating_time", AnalyticsHelper.lastAskRatingTime)
                        editor.apply()
                        val params = Bundle()
                        params.putString("phase", "show")
                        AnalyticsHelper.logEvent(params, "popup_rating")
                        return
                    }
                }
            }

            if (RemoteConfig.getBoolean("exit_confirm_popup")) {
                showQuitConfirm()
                return
            }

            // exitPending is true only after restoring onto Settings, so that case needs one extra
            // press before finish.
            if (!exitPending.get()) {
                finish()
            } else {
                exitPending.set(false)
                val context = baseContext
                if (context != null) {
                    try {
                        Toast.makeText(context, context.resources.getText(R.string.press_back_again_to_exit), Toast.LENGTH_LONG).show()
                    } catch (ignored: Throwable) {
                    }
                }
            }
        } else {
            // Pops the current screen and reopens the one before it; e.g. [FragmentHome,
            // FragmentSettings] drops Settings and reopens Home with
            // show_inters_from_second_screen deciding the ad.
            if (fragmentTags.isNotEmpty()) {
                fragmentTags.removeAt(fragmentTags.size - 1)
            }

            val nextFragment = if (fragmentTags.isNotEmpty()) fragmentTags.last() else null
            if (nextFragment == "FragmentHome") {
                openHomeFragment("", RemoteConfig.getBoolean("show_inters_from_second_screen"), false)
                return
            } else if (nextFragment == "FragmentDownloadedHistory") {
                navigateToFragment(DownloadedHistoryFragment(), "FragmentDownloadedHistory")
                return
            } else if (nextFragment == "FragmentSettings") {
                navigateToFragment(SettingsFragment(), "FragmentSettings", true)
                return
            } else if (nextFragment == "SelectLanguageFragment") {
                // The language entry is dropped as well, so back from it goes to Home instead of
                // reopening the language screen.
                fragmentTags.removeAt(fragmentTags.size - 1)

                openHomeFragment("", RemoteConfig.getBoolean("show_inters_from_second_screen"), false)
                return
            }

            // An empty history or an unrecognized previous tag exits the app.
            if (RemoteConfig.getBoolean("exit_confirm_popup")) {
                showQuitConfirm()
            } else {
                finish()
            }
        }
    }

    /**
     * The tag is saved first, so onCreate reapplies it on the next launch.
     */
    fun applyLanguage(langTag: String) {
        // Persist selection
        val prefs = ParserUtils.prefs(baseContext)
        prefs.edit().putString("pref_language_code", langTag).apply()

        // Example: "pt-BR" gives Locale("pt", "BR") and "en" gives Locale("en"); any parts after
        // the second are ignored. Locale.setDefault changes the whole process, and
        // updateConfiguration affects only these resources.
        val parts = langTag.split("-")
        val locale = if (parts.size == 1) Locale(langTag) else Locale(parts[0], parts[1])
        Locale.setDefault(locale)
        val configuration = resources.configuration
        configuration.locale = locale
        configuration.setLayoutDirection(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun showQuitConfirm() {
        val dialog = QuitConfirmDialog()
        dialog.show(supportFragmentManager, "PopupConfirmQuit")
    }

    /**
     * Checked first, since a dialog cannot be shown on a finishing or destroyed activity.
     */
    fun openShopDialog(item: DownloadItem?) {
        if (isDestroyed || isFinishing) {
            return
        }

        this.pendingDownload = item

        val billingManager = this.billingManager
        if (billingManager == null) {
            return
        } else {
            // With no product details loaded, billing is reported as unsupported and purchases are
            // refreshed instead of showing the shop.
            val productDetailsMap = billingManager.productDetailsState.value
            if (productDetailsMap == null || productDetailsMap.isEmpty()) {
                try {
                    Toast.makeText(baseContext, R.string.message_billing_not_support, Toast.LENGTH_LONG).show()
                } catch (ignored: Throwable) {
                }
                billingManager.refreshPurchases()
                return
            } else if (billingManager.symbolizedPrice == null) {
                billingManager.launchRemoveAdsFlow(this)
                return
            }
        }

        val dialog = ShopDialog()
        dialog.show(supportFragmentManager, "DialogShop")
        AnalyticsHelper.logPopupShown("ShopDialog")
    }

    companion object {
        const val defaultCode = 0
    }
}
