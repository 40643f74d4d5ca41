/*
 * Keeps event counters in SharedPreferences and writes every event to logcat under TAG. load must
 * run before any counter is read or written, because preferences is lateinit. actionCount lives
 * only in memory and restarts at 0 with each process.
 */
package unnamed

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

/**
 * Counts and logs the app's events. Counts persist in preferences, which the Application sets.
 */
object AnalyticsHelper {
    const val TAG = "Analytics"

    /**
     * Any use before load throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences
    /**
     * These three values are read once in load; later writes to preferences do not update them.
     */
    var appOpenCount = 0L
    var prevVersionCode = 0
    var lastAskRatingTime = 0L

    /** Events logged in this process; the interstitial gate compares it with its minimum. */
    var actionCount = 0L

    @JvmStatic
    fun load(prefs: SharedPreferences) {
        preferences = prefs
        appOpenCount = prefs.getLong("app_open_count", 0L)
        prevVersionCode = prefs.getInt("prev_app_version_code", 0)
        lastAskRatingTime = prefs.getLong("last_ask_rating_time", 0L)
    }

    @JvmStatic
    fun getCount(key: String): Long = preferences.getLong(key, 0L)

    @JvmStatic
    fun getClickCount(unit: String): Long = getCount("click_count_$unit")

    @JvmStatic
    @Synchronized
    fun increment(key: String) = putLong(key, getCount(key) + 1)

    @JvmStatic
    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
        Log.i(TAG, "property $key=$value")
    }

    @JvmStatic
    @Synchronized
    fun logEvent(params: Bundle?, name: String) {
        // Every event raises the count, popup_show included.
        actionCount++
        val text = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "$name {$text}")
    }

    @JvmStatic
    fun logPopupShown(name: String) {
        logEvent(Bundle().apply { putString("name", name) }, "popup_show")
    }

    @JvmStatic
    fun logPaidEvent(event: Bundle) {
        Log.i(TAG, "ad_revenue $event")
    }
}

typealias Analytics = AnalyticsHelper
