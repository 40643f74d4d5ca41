package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/** Starts an activity; an intent that no app handles is dropped. */
object ActivityLauncher {
    @JvmStatic
    fun start(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogUtils.log("No app for $intent")
        }
    }
}
