/*
 * Runs DownloadManager end to end against local HTTP servers: enqueueing, status changes, pause
 * and resume with Range requests, merging video and audio with ffmpeg, failures and the history
 * list display. setUp starts a LocalServer over a temporary folder, points the downloader's
 * redirect system property at it, drops the cached database instance and installs a fresh manager
 * on the application, waiting for its first load. Tests write files under the folder at the path
 * the item URL names, then idle the main looper until the task status reaches DONE or FAILED.
 * Wi-Fi is set by default, so the cellular dialog appears only where a test switches to cellular.
 */
package unnamed

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.sun.net.httpserver.HttpServer
import com.video.downloader.activity.MainActivity
import com.video.downloader.data.AppDatabase
import com.video.downloader.ffmpeg.FFmpegFeatureModuleImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.stubserver.LocalServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Cast because the manager is installed on AppContext, where the activities and fragments
     * under test get it.
     */
    private val app = RuntimeEnvironment.getApplication() as AppContext
    private lateinit var server: LocalServer
    private lateinit var manager: DownloadManager

    @Before
    fun setUp() {
        server = LocalServer(tmp.root)
        redirect(server.start())
        // Clearing the cached instance makes each test open its database anew instead of reusing
        // the previous test's.
        AppDatabase.instance = null
        manager = DownloadManager(app)
        app.downloadManager = manager
        // Waits for the manager's startup task, so each test starts from a loaded state.
        waitFor { manager.initSource.task.isComplete }
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun network(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Fresh capabilities holding only this transport, attached to the active network.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so later tests don't send requests to a stopped server.
        System.clearProperty("downloader.http.redirect")
    }

    private fun redirect(port: Int) = System.setProperty("downloader.http.redirect", "http://127.0.0.1:$port")

    /**
     * Polls for up to 30 seconds, idling the main looper each round so posted callbacks and
     * LiveData updates run while worker threads go on; the last idle runs work posted after the
     * condition turned true, so waitFor { true } idles the looper once.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An empty audio path means a single-stream item; otherwise the item carries a second URL to
     * merge.
     */
    private fun item(key: String, path: String, audio: String = "") = DownloadItem(
        key = key, title = key, source = "twitter", url = "https://video.twimg.com/$path",
        audioUrl = if (audio.isEmpty()) "" else "https://video.twimg.com/$audio", fileType = "video/mp4"
    )

    /**
     * Values repeat through 0 to 250 as it*7 mod 251, so 40 gives 280 mod 251 = 29, and bytes
     * written at a wrong offset fail the content check.
     */
    private fun data(size: Int) = ByteArray(size) { (it * 7 % 251).toByte() }

    /**
     * null until the manager has made a task for the key.
     */
    private fun statusOf(item: DownloadItem) = manager.tasks[item.key]?.status

    private fun row(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its
        // holders; without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun pickedItemDownloadsServedFileAndStaysAfterRestart() {
        val bytes = data(300_000)
        File(tmp.root, "v/clip.mp4").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        val item = item("clip", "v/clip.mp4")
        val seen = ArrayList<DownloadStatus?>()
        // Records the status on every list update, to show RUNNING was seen before DONE.
        manager.itemsState.observeForever { seen.add(statusOf(item)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        activity.startDownload(item, false)
        waitFor { statusOf(item) == DownloadStatus.DONE }

        val done = manager.findByUrl(item.url)!!
        assertTrue(File(done.filePath).readBytes().contentEquals(bytes))
        assertEquals(300_000L, done.totalBytes)
        assertTrue(DownloadStatus.RUNNING in seen)
        // One finished download must raise both the total and the daily counter to 1.
        assertEquals(1L, AnalyticsHelper.getCount("download_count"))
        assertEquals(1L, AnalyticsHelper.getCount("daily_download_count"))
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("download_link_start {source=twitter") })

        // A restart: the old manager's writes end with it, then a new one on the same database.
        manager.executor.shutdown()
        assertTrue(manager.executor.awaitTermination(10, TimeUnit.SECONDS))
        manager = DownloadManager(app)
        app.downloadManager = manager
        waitFor { manager.initSource.task.isComplete }
        // Runs the repository task on this thread, so the stored list is loaded before it is
        // checked.
        RepositoryTask(manager, 0).run()
        assertEquals(done.filePath, manager.findByUrl(item.url)!!.filePath)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadedHistoryFragment()).commitNow()
        waitFor { true }
        val holder = row(host.findViewById(R.id.download_history_list), 0) as DownloadItemViewHolder
        assertEquals("clip", holder.titleView.text.toString())
        // 300,000 bytes show as 300 KB followed by the date.
        assertTrue(holder.fileSizeView.text.matches(Regex("300 KB \\d{4}/\\d\\d/\\d\\d")))
        assertEquals(View.VISIBLE, holder.openButton.visibility)
    }

    @Test
    fun onCellularTheDialogAsksAndOkEnqueues() {
        // On cellular, startDownload must ask first, so no task exists until the dialog's OK is
        // clicked.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        File(tmp.root, "c.mp4").writeBytes(data(1000))
        val item = item("cell", "c.mp4")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startDownload(item, false)
        waitFor { true }
        assertEquals(null, manager.tasks[item.key])
        val dialog = (activity.supportFragmentManager.findFragmentByTag("DialogDownloadWithCellular") as DialogFragment).dialog
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { statusOf(item) == DownloadStatus.DONE }
    }

    @Test
    fun videoAndAudioEndMergedWithProbedDuration() {
        // Needs ffmpeg at /usr/bin; -y overwrites old outputs and each run must exit 0.
        fun ffmpeg(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error", "-y") + args)
            .directory(tmp.root).redirectErrorStream(true).start().waitFor())
        // lavfi makes a 3-second test video and a 3-second sine tone, so the merged file has a
        // known length of 3.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=64x64:rate=10", "-c:v", "mpeg4", "v.mp4")
        ffmpeg("-f", "lavfi", "-i", "sine=duration=3", "-c:a", "aac", "a.m4a")
        val item = item("pair", "v.mp4", "a.m4a")
        manager.enqueue(item, false)
        waitFor { statusOf(item) == DownloadStatus.DONE || statusOf(item) == DownloadStatus.FAILED }

        val done = manager.findByUrl(item.url)!!
        assertEquals(3L, done.duration)
        val probe = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", done.filePath)
            .start().inputStream.bufferedReader().readText()
        assertEquals(listOf("video", "audio"), probe.trim().lines())
        // The downloaded segment files for both streams must be gone once the merge is done.
        assertTrue(manager.tasks[item.key]!!.segments.none { it.file.exists() })

        // A merge whose copy can't be written (its folder is a file) fails.
        val folder = File(tmp.root, "folder").apply { writeText("") }
        val result = FFmpegFeatureModuleImpl().merge(app, File(tmp.root, "v.mp4").path, File(tmp.root, "a.m4a").path, Uri.fromFile(File(folder, "out.mp4")))
        assertEquals("merge_failed_on_copy", result.error)
    }

    @Test
    fun mergeOfBrokenAudioFailsWithResult() {
        // Patterned bytes are not valid media, so the merge must fail, log merge_failed with the
        // result error and store no record.
        File(tmp.root, "v.mp4").writeBytes(data(1000))
        File(tmp.root, "a.m4a").writeBytes(data(1000))
        ShadowLog.clear()
        val item = item("broken", "v.mp4", "a.m4a")
        manager.enqueue(item, false)
        waitFor { statusOf(item) == DownloadStatus.FAILED }
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("merge_failed {error=merge_failed_result") })
        assertEquals(null, manager.findByUrl(item.url))
    }

    @Test
    fun missingUrlEndsFailed() {
        val item = item("gone", "nothing/here.mp4")
        manager.enqueue(item, false)
        waitFor { statusOf(item) == DownloadStatus.FAILED }
        // The server has no file at this path, so the segment's source must report failed and
        // nothing must be stored.
        assertTrue(manager.tasks[item.key]!!.segments[0].source.info()!!.failed)
        assertEquals(null, manager.findByUrl(item.url))
    }

    @Test
    fun gridWithDetailsShowsSizeAndDateOfEachItem() {
        // Stores two items of 6,000 and 12,000 bytes directly and publishes them without
        // downloading; createdAt 1_700_000_000_000 ms falls on 2023/11/14 in UTC and 11/15 in some
        // zones, hence the date pattern.
        for (i in 1..2) manager.store(item("g$i", "g$i.mp4").copy(totalBytes = 6_000L * i, duration = 65_000L, createdAt = 1_700_000_000_000L))
        manager.publish()
        // Layout mode 2 must give a two-column grid with details.
        ParserUtils.prefs(app).edit().putInt("pref_download_layout_mode", 2).commit()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadedHistoryFragment()).commitNow()
        waitFor { true }
        val list = host.findViewById<RecyclerView>(R.id.download_history_list)
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        val cells = (0..1).map { row(list, it) as GridDetailViewHolder }
        // Sizes use 1000-byte KB: 6,000 shows as 6 KB and 12,000 as 12 KB.
        assertEquals(setOf("6 KB", "12 KB"), cells.map { it.fileSizeView.text.toString() }.toSet())
        assertTrue(cells.all { it.dateView.text.matches(Regex("2023/11/1[45]")) && it.durationView.text.isNotEmpty() })
    }

    @Test
    fun pauseHoldsBytesResumeFinishesAndListShowsEachState() {
        val bytes = data(512_000)
        // Port 0 takes any free port; the handler answers a bytes=N- range with 206 and a
        // Content-Range, and sends 16384-byte chunks 30 ms apart, so the 512,000-byte body takes
        // about a second, long enough to pause partway.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        slow.executor = Executors.newCachedThreadPool()
        slow.createContext("/") { ex ->
            val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range") ?: "")?.groupValues?.get(1)?.toInt() ?: 0
            if (from > 0) ex.responseHeaders.set("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (bytes.size - from).toLong())
            // Write errors are ignored, since pausing drops the connection during a send.
            try {
                ex.responseBody.use { for (i in from until bytes.size step 16384) { it.write(bytes, i, minOf(16384, bytes.size - i)); it.flush(); Thread.sleep(30) } }
            } catch (e: IOException) {
            }
        }
        slow.start()
        redirect(slow.address.port)
        val list = RecyclerView(app)
        // Built without a fragment, so show() refills the adapter from the manager's state and
        // lays it out again each time.
        val adapter = DownloadListAdapter(manager, list, 0, true)
        list.adapter = adapter
        fun show(): DownloadItemViewHolder? {
            adapter.items.clear()
            adapter.items.addAll(manager.itemsState.value.filterIsInstance<DownloadItem>())
            adapter.configureLayoutManager()
            adapter.updateDisplayList()
            return row(list, 0) as? DownloadItemViewHolder
        }
        // With no items, position 0 holds the empty message instead of an item holder.
        assertEquals(null, show())
        assertEquals(app.getString(R.string.download_list_empty), (row(list, 0).itemView as TextView).text.toString())

        val item = item("slow", "slow.bin")
        manager.enqueue(item, false)
        // Pauses only after more than 100,000 bytes have arrived.
        waitFor { manager.downloadedBytes(item) > 100_000 }
        manager.pause(item)
        // Two reads 300 ms apart must match, so no bytes land after the pause, and a total below
        // the full size proves it stopped early.
        Thread.sleep(300)
        val held = manager.downloadedBytes(item)
        Thread.sleep(300)
        assertEquals(held, manager.downloadedBytes(item))
        assertTrue(held < 512_000)

        val holder = show()!!
        // A paused row must show progress as N KB / 512 KB with a play icon, and clicking it
        // resumes.
        assertTrue(holder.fileSizeView.text.matches(Regex("\\d+ KB / 512 KB")))
        assertEquals(R.drawable.ic_play, shadowOf(holder.pauseButton.drawable).createdFromResId)
        holder.pauseButton.performClick()
        waitFor { statusOf(item) == DownloadStatus.DONE }
        slow.stop(0)

        // The resumed file must equal the whole body, so the range request must continue at the
        // right offset.
        assertTrue(File(manager.findByUrl(item.url)!!.filePath).readBytes().contentEquals(bytes))
        assertTrue(show()!!.fileSizeView.text.matches(Regex("512 KB \\d{4}/\\d\\d/\\d\\d")))
    }
}
