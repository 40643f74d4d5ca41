package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Locale

/**
 * The in-app review: reviewManager's target is the store's ReviewService; reviewInfo is set once a
 * request succeeds. thresholds: the counts needed before the rating dialog shows.
 */
class ReviewHelper(context: Context, val thresholds: Map<String, Any>) {
    val reviewManager: MultiTypeDispatcher? = MultiTypeDispatcher(29, this, ReviewService(context))
    var reviewInfo: ReviewInfo? = null
}

/** Play Store's review service, reached through its connection (null where no store is installed). */
class ReviewService(context: Context) {
    val context: Context = context.applicationContext
    val packageName: String = context.packageName
    val connection: Connection? =
        if (runCatching { context.packageManager.getPackageInfo(STORE, 0) }.isSuccess) Connection(Handler(Looper.getMainLooper())) else null

    class Connection(private val handler: Handler) {
        fun getHandler() = handler
    }

    companion object {
        const val STORE = "com.android.vending"

        @JvmField
        val logger = PlayCoreLogger("ReviewService")
    }
}

/** Play Core's log line: "tag : message", under the log tag PlayCore. */
class PlayCoreLogger(val tag: String) {
    fun info(format: String, vararg args: Any?) {
        if (Log.isLoggable("PlayCore", Log.INFO)) Log.i("PlayCore", format(tag, format, *args))
    }

    companion object {
        @JvmStatic
        fun format(tag: String, format: String, vararg args: Any?) = "$tag : " + String.format(Locale.US, format, *args)
    }
}

/** Review error texts and their anchors on the ReviewErrorCode page, by code. */
object ReviewErrorCodes {
    @JvmField
    val messages = mapOf(-1 to "The Play Store app is not installed, or it is not the official one.")

    @JvmField
    val anchors = mapOf(-1 to "PLAY_STORE_NOT_FOUND")
}

/** Asks the store for review info and completes result with it (source: the caller's, skipped once done). */
class ReviewRequestTask(
    private val service: ReviewService,
    private val source: TaskCompletionSource<Any>,
    private val result: TaskCompletionSource<Any>
) : Runnable {
    override fun run() {
        if (source.task.isComplete) return
        ReviewManagerFactory.create(service.context).requestReviewFlow().addOnCompleteListener {
            if (it.isSuccessful) result.trySetResult(it.result) else result.trySetException(it.exception!!)
        }
    }
}

/** Runs a review request on the store connection; a failure to run it fails the task. */
class ReviewConnectionTask(
    val connection: ReviewService.Connection,
    private val source: TaskCompletionSource<Any>,
    private val result: TaskCompletionSource<Any>,
    private val request: Runnable
) : Runnable {
    override fun run() {
        if (result.task.isComplete) return
        try {
            request.run()
        } catch (e: RuntimeException) {
            source.trySetException(e)
        }
    }
}
