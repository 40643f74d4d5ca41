/*
 * Runs one item's download as one or two HTTP segments and finishes it into a single file.
 * DownloadTaskState owns the segments and the status; start hands each unfinished segment to its
 * TaskSegmentSource, whose run streams the body on the manager's executor into a hidden part file,
 * resuming from that file's length. Sources report back on the main thread; when every segment is
 * done, finish renames or merges the parts on the executor, then stores the item and publishes. A
 * generation counter in each source lets stop and restart silence runs still in flight.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.video.downloader.ffmpeg.FFmpegFeatureModuleImpl
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger

enum class DownloadStatus { QUEUED, RUNNING, PAUSED, MERGING, DONE, FAILED }

/** One item's download: one segment (url) or two (url as video, audioUrl as audio) merged at the end. */
class DownloadTaskState(val manager: DownloadManager, @Volatile var item: DownloadItem) : TaskSegmentSource.Listener {
    @Volatile
    var status = DownloadStatus.QUEUED
    /**
     * Part names hash key plus url with the segment index, so the same item restarted as a new
     * task finds its old part files and resumes from them.
     */
    val segments: List<TaskSegment> = listOfNotNull(item.url, item.audioUrl.ifEmpty { null }).mapIndexed { i, url ->
        TaskSegment(this, url, File(manager.dir, ".${Integer.toHexString((item.key + item.url).hashCode())}.$i.part"))
    }

    /** The finished file's size, or the sum of the segments' sizes (0 while any is unknown). */
    fun contentLength(): Long = when {
        status == DownloadStatus.DONE -> item.totalBytes
        // An unknown segment size (0, or -1 when the server gave none) makes the total 0 instead
        // of a partial sum.
        segments.any { it.contentLength() <= 0 } -> 0L
        else -> segments.sumOf { it.contentLength() }
    }

    fun start() {
        status = DownloadStatus.RUNNING
        // Segments already done are skipped, so resuming a task whose audio finished restarts only
        // the video.
        segments.filter { !it.done }.forEach { it.source.start() }
        manager.publish()
    }

    fun pause() {
        // Pausing a merging, done or failed task is ignored.
        if (status != DownloadStatus.RUNNING && status != DownloadStatus.QUEUED) return
        stop(DownloadStatus.PAUSED)
    }

    fun stop(newStatus: DownloadStatus) {
        status = newStatus
        segments.forEach { it.source.stop() }
        manager.publish()
    }

    override fun onCompleted(source: TaskSegmentSource, code: Int, extras: Map<*, *>?) {
        // Reports after pause or cancel are dropped; for two segments, the switch to MERGING stops
        // a second report from starting another finish.
        if (status != DownloadStatus.RUNNING || segments.any { !it.done }) return
        if (segments.size > 1) status = DownloadStatus.MERGING
        manager.executor.execute(::finish)
    }

    override fun onFailed(source: TaskSegmentSource, code: Int, extras: Map<*, *>?) {
        if (status != DownloadStatus.RUNNING) return
        fail("download_failed", "$code ${extras ?: ""}")
    }

    /**
     * Failing stops the other segment too, but part files stay so a retry can resume.
     */
    private fun fail(event: String, error: String?) {
        AnalyticsHelper.logEvent(Bundle().apply { putString("url", item.url); putString("error", error) }, event)
        stop(DownloadStatus.FAILED)
    }

    /** Moves or merges the segments into the output file, probes its duration and stores the item. */
    private fun finish() {
        val out = manager.outputFile(item)
        val result = if (segments.size == 1) {
            // One segment is just renamed into place; renameTo returning false gives the
            // rename_failed error.
            MergeResult(segments[0].file.renameTo(out), "rename_failed")
        } else try {
            FFmpegFeatureModuleImpl().merge(manager.context, segments[0].file.path, segments[1].file.path, Uri.fromFile(out))
        } catch (e: Throwable) {
            // Any throwable from the merge, even an Error, becomes a failed result carrying its
            // stack trace.
            MergeResult(false, Log.getStackTraceString(e))
        }
        // If cancel or a forced enqueue replaced or removed this task meanwhile, the new output is
        // deleted and nothing is stored or reported.
        if (manager.tasks[item.key] !== this) {
            out.delete()
            return
        }
        if (!result.success) return fail("merge_failed", result.error)
        // Probing is best effort: a throw or a non-positive value keeps the item's earlier
        // duration.
        val duration = runCatching { FFmpegFeatureModuleImpl().getLocalMediaDuration(out.path) }.getOrDefault(0L)
        item = item.copy(
            filePath = out.path, totalBytes = out.length(), createdAt = System.currentTimeMillis(),
            duration = if (duration > 0) duration else item.duration
        )
        segments.forEach { it.file.delete() }
        manager.store(item)
        AnalyticsHelper.increment("download_count")
        // Once DONE, publish drops the task from the running part, so the item shows only among
        // the stored ones.
        status = DownloadStatus.DONE
        manager.publish()
    }
}

/** One file of a task and what its server said about it. */
class TaskSegment(val task: DownloadTaskState, val url: String, val file: File) {
    @Volatile
    var length = 0L

    @Volatile
    var done = false
    val source = TaskSegmentSource(this, task)

    fun contentLength() = length
    /**
     * A done segment whose file was renamed away still reports its length, so progress does not
     * fall to 0 at the end.
     */
    fun downloadedBytes() = if (done && !file.exists()) length else file.length()
}

/** The server's answer for a segment: failed on an error status or a broken transfer. */
class SegmentInfo(val failed: Boolean)

/** Downloads a segment over HTTP, resuming with Range, and reports to listener on the main thread. */
class TaskSegmentSource(val segment: TaskSegment, @JvmField val listener: Listener) {
    interface Listener {
        fun onCompleted(source: TaskSegmentSource, code: Int, extras: Map<*, *>?)
        fun onFailed(source: TaskSegmentSource, code: Int, extras: Map<*, *>?)
    }

    /** Each start or stop moves the generation on; a run of an older one ends silently. */
    private val generation = AtomicInteger()

    /**
     * Kept so a stop from another thread can cancel the blocking request or body read.
     */
    @Volatile
    private var call: Call? = null

    @Volatile
    private var info: SegmentInfo? = null

    fun info() = info

    fun start() {
        // Starting also moves the generation on, so a run from an earlier start ends silently.
        val g = generation.incrementAndGet()
        segment.task.manager.executor.execute { run(g) }
    }

    fun stop() {
        generation.incrementAndGet()
        call?.cancel()
    }

    /**
     * Synchronized, so two runs never write one part file at once; a newer run waits until the
     * older one sees the new generation and returns.
     */
    @Synchronized
    private fun run(g: Int) {
        val file = segment.file
        val offset = file.length()
        val request = Request.Builder().url(segment.url)
            .apply { if (offset > 0) header("Range", "bytes=$offset-") }.build()
        var code = -1
        try {
            val c = ClientFactory.okHttpClient.newCall(request)
            call = c
            // Checked after storing the call, so a stop that came before the call was stored still
            // takes effect.
            if (g != generation.get()) return
            c.execute().use { response ->
                code = response.code
                // A 416 with an offset means the part file already holds the whole body and counts
                // as success; any other non-2xx fails.
                info = SegmentInfo(!response.isSuccessful && !(code == 416 && offset > 0))
                if (info!!.failed) return report(g, 1, code, null)
                if (code != 416) {
                    // Only 206 appends; a 200 to a ranged request resends the whole body, so the
                    // part file is rewritten from the start.
                    val append = code == 206
                    val length = response.body!!.contentLength()
                    // A 206 length counts only the remaining bytes, so the offset is added back:
                    // offset 4,000,000 with 6,000,000 left gives 10,000,000.
                    segment.length = if (length < 0) -1 else length + if (append) offset else 0
                    var published = 0L
                    FileOutputStream(file, append).use { output ->
                        val input = response.body!!.byteStream()
                        val buffer = ByteArray(32768)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Checked per 32 KB buffer, so a stop ends the copy without reporting
                            // and leaves the written bytes for a resume.
                            if (g != generation.get()) return
                            output.write(buffer, 0, n)
                            // Publishes at most about every 300 ms, since each publish rebuilds
                            // the whole list.
                            if (System.currentTimeMillis() - published > 300) {
                                published = System.currentTimeMillis()
                                segment.task.manager.publish()
                            }
                        }
                    }
                }
                // The actual file size becomes the length, which also covers 416 and an unknown
                // content length.
                segment.length = file.length()
                segment.done = true
                report(g, 0, code, null)
            }
        } catch (e: Exception) {
            // An exception after a stop, such as a cancelled call's, is not reported.
            if (g != generation.get()) return
            info = SegmentInfo(true)
            report(g, 1, code, mapOf("error" to e.toString()))
        }
    }

    private fun report(g: Int, action: Int, code: Int, extras: Map<*, *>?) {
        // Posted only if no start or stop came since this run began; action 0 is completion and 1
        // failure.
        if (g == generation.get()) MAIN.post(ViewCallbackRunnable(code, action, this, extras))
    }

    companion object {
        private val MAIN = Handler(Looper.getMainLooper())
    }
}
