package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKitConfig
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** Joins a video file and an audio file into one through ffmpeg-kit. */
object MergeUtils {
    @JvmStatic
    fun mergeVideoAudio(video: String, audio: String, out: String): ProbeSession {
        val args = arrayOf("-y", "-i", video, "-i", audio, "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", out)
        val session = ProbeSession(args, 1)
        session.returnCode = ExitCode(FFmpegKitConfig.nativeFFmpegExecute(session.sessionId, args), 0)
        return session
    }

    @JvmStatic
    fun getTempDir(context: Context): File? = File(context.cacheDir, "merge")

    @JvmStatic
    fun createTempFile(dir: File): File = File.createTempFile("merge", ".mp4", dir)
}

class MergeResult(val success: Boolean, val error: String?)

/** An ffmpeg-kit session: its arguments, state (2 running, 3 failed, 4 done), times, result and logs. */
class ProbeSession(val arguments: Array<String>, type: Int) {
    val sessionId = ids.incrementAndGet()
    var state = 1
    var startTime: Date? = null
    var endTime: Date? = null
    var returnCode: ExitCode? = null
    var failStackTrace: String? = null
    var mediaInformation: MediaInfo? = null
    val logs: MutableList<LogEntry> = CopyOnWriteArrayList()

    init {
        sessions[sessionId] = this
    }

    fun allLogs(): List<LogEntry> = logs

    companion object {
        private val ids = AtomicLong()

        /** Where the kit's stand-in delivers each session's output, by session id. */
        @JvmField
        val sessions: MutableMap<Long, ProbeSession> = ConcurrentHashMap()
    }
}

class ExitCode(val value: Int, kind: Int)

class LogEntry(val level: Int, val message: String)

class MediaInfo(val rawJson: JSONObject)

object MediaInfoParser {
    @JvmStatic
    fun parse(text: String): MediaInfo? = try {
        MediaInfo(JSONObject(text))
    } catch (e: JSONException) {
        null
    }
}

/** An output uri that ffmpeg reaches as "saf:<id>.<ext>". */
class SafUrl(id: Int, val uri: Uri, resolver: ContentResolver)
