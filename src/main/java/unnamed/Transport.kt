package unnamed

import android.util.Log
import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.EncodingException
import java.io.Reader
import java.io.Writer
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** A batch of log events (name/value maps), sent as one JSON request. */
class LogBatch(@JvmField val events: List<Map<String, Any?>>)

/** Writes a LogBatch as {"logRequest": [event, ...]}; a value JSON can't hold fails with EncodingException. */
object LogBatchEncoder : DataEncoder {
    override fun encode(o: Any, writer: Writer) {
        writer.write(encode(o))
        writer.flush()
    }

    override fun encode(o: Any): String =
        JSONObject().put("logRequest", JSONArray((o as LogBatch).events.map { JSONObject(it) })).toString()
            ?: throw EncodingException("Couldn't encode log batch")
}

class TransportRequest(@JvmField val url: URL, @JvmField val apiKey: String?, @JvmField val requestBody: LogBatch)

/** The server's answer: status code, where a redirect points, how long to wait before the next send. */
data class TransportResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)

class TransportBackend(@JvmField val readTimeout: Int, @JvmField val dataEncoder: DataEncoder = LogBatchEncoder)

object TransportLog {
    /** Log tags stay within Android's 23 characters. */
    fun tagFor(tag: String): String = "TRuntime.$tag".take(23)

    fun error(tag: String, message: String, e: Throwable) {
        Log.e(tagFor(tag), message, e)
    }

    fun debug(tag: String, format: String, arg: Any?) {
        Log.d(tagFor(tag), String.format(format, arg))
    }
}

class LogResponse(@JvmField val nextRequestMillis: Long)

/** Reads the server's {"nextRequestWaitMillis": n}; a missing value is 0. */
object LogResponseParser {
    fun parse(reader: Reader): LogResponse = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
}
