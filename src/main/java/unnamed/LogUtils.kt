package unnamed

import android.util.Log
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/** The app's log. LogUtil, DebugLog and AppLogger are its other names. */
object LogUtils {
    @JvmField
    val tag = "VideoDownloader"

    @JvmStatic
    val instance: LogUtils get() = this

    @JvmStatic
    fun log(message: String?) {
        Log.d(tag, message ?: "null")
    }

    @JvmStatic
    fun info(message: String?) {
        Log.i(tag, message ?: "null")
    }

    @JvmStatic
    fun mediaType(value: String): MediaType = value.toMediaType()
}

typealias LogUtil = LogUtils
typealias DebugLog = LogUtils
typealias AppLogger = LogUtils
