package unnamed

import android.util.SparseArray
import android.util.SparseBooleanArray
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil

// The roles MultiTypeDispatcher (and a few Java pieces) play for outside libraries.

/** Ranks a decoder for a format. */
fun interface FormatScorer {
    fun getScore(decoder: Any?): Int
}

fun interface ValueMapper {
    fun apply(value: Any?): Any?
}

/** Called once the listeners have seen a batch of flagged player events. */
fun interface IterationFinishedListener {
    fun fillSparseArray(o: Any?, flags: EventFlags)
}

/** Maps a time in microseconds to a sample index. */
fun interface SampleIndexMapper {
    fun clampTimestamp(timeUs: Long): Long
}

/** Marks the IME content-commit role; its entry point is MultiTypeDispatcher.commitContent. */
interface ContentCommitHandler

/** A decoder's answer whether it plays a format; the query itself may fail. */
fun interface CodecInfo {
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    fun isFormatSupported(format: Format): Boolean
}

/** Where SharedRegistry's entries send their events. */
fun interface EventSink {
    fun send(event: Any?)
}

/** A player event's flags: keys set in a SparseBooleanArray. */
class EventFlags(@JvmField val flags: SparseBooleanArray) {
    fun keyAt(i: Int): Int = flags.keyAt(i)
}

/** When (elapsed real time) a player event happened. */
class PlaybackEventTime(@JvmField val realtimeMs: Long)

/** Keeps the time of the last event of each kind. */
class PlaybackAnalyticsCollector {
    @JvmField val eventTimes = SparseArray<PlaybackEventTime>()
}

/** Hears a batch of flagged player events, each with its time. */
interface PlaybackAnalyticsListener {
    fun onEvents(events: SparseArray<PlaybackEventTime>)
}

class PlayerState(@JvmField val player: Player)

/** An audio stream's sample rate (Hz) and length in samples. */
class SampleTimeline(@JvmField val sampleRate: Int, @JvmField val totalSamples: Long)
