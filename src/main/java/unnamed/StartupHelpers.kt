package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.all.social.video.downloader.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.video.downloader.activity.MainActivity
import java.util.function.BiConsumer

object CompatChecks {
    /** POST_NOTIFICATIONS is a runtime permission from API 33. */
    fun isPostNotificationsSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

object NotificationHelper {
    /** The system's notification service; null where the device has none. */
    val instance: NotificationManager? get() = AppContext.getInstance().getSystemService(NotificationManager::class.java)

    fun isEnabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()
}

/** The start's notification check: the task answers whether notifications are off. */
object TaskHelper {
    fun create(activity: Activity): Task<Boolean> = Tasks.forResult(!NotificationHelper.isEnabled(activity))

    /** The listener runs at once on a done task, so the launch's own onResume sees the mark. */
    fun attach(task: Task<Boolean>, listener: OnCompleteListener<Boolean>) {
        task.addOnCompleteListener(Runnable::run, listener)
    }
}

/** Marks the notification permission to be asked for on the next resume when notifications are off. */
class StartupListener(private val activity: MainActivity, kind: Int) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        if (task.isSuccessful && task.result == true) activity.permissionRequestPending.set(true)
    }
}

/** Offers the tutorial in a dialog: after an update from an old version, and from Settings. */
class MainActivityRunnable(private val activity: MainActivity, kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        val holder = ValueHolder(null)
        val dialog = AlertDialog.Builder(activity).setMessage(R.string.tutorial_offer)
            .setPositiveButton(R.string.tutorial_show, DialogClickListener(0, holder, activity))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        holder.value = dialog
        dialog.show()
    }
}

/** Holds a value a listener needs before it exists (the dialog its button dismisses). */
class ValueHolder(@JvmField var value: Any?)

/** Logs the FCM token. */
class TokenListener(kind: Int) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        LogUtils.log(if (task.isSuccessful) "FCM token: ${task.result}" else "FCM token failed: ${task.exception}")
    }
}

/** Lets through the first [limit] entries. */
class EventFilter(private val limit: Int) {
    private var seen = 0

    fun accept() = seen++ < limit
}

/** Logs the measurement preference entries its filter lets through. */
class MapEntryConsumer(private val filter: EventFilter) : BiConsumer<String, Any?> {
    override fun accept(key: String, value: Any?) {
        if (filter.accept()) LogUtils.log("measurement pref $key=$value")
    }
}
