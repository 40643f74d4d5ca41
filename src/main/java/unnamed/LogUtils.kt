/*
 * Writes debug and info lines under one tag and prints "null" for a null message.
 */
package unnamed

import android.util.Log

/** The app's log. */
object LogUtils {
    @JvmField
    val tag = "VideoDownloader"

    /**
     * Gives Java callers the object itself.
     */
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
}

