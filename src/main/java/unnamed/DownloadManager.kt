package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.room.Room
import com.google.android.gms.tasks.TaskCompletionSource
import com.video.downloader.data.AppDatabase
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the downloads and keeps the finished ones in AppDatabase. */
class DownloadManager(val context: Context) {
    /** Completes once the stored items are loaded. */
    val initSource = TaskCompletionSource<Any?>()

    /** What the screens show: running tasks' items (newest first), then the finished ones. */
    val itemsState = LiveValue<List<Any>>(ArrayList())

    /** Items picked before the stored ones were loaded; RepositoryTask starts them. */
    val pendingItems: MutableList<DownloadItem> = Collections.synchronizedList(ArrayList())
    val retainOnDestroy = AtomicBoolean()
    val tasks: MutableMap<String, DownloadTaskState> = Collections.synchronizedMap(LinkedHashMap())
    val executor: ExecutorService = Executors.newCachedThreadPool()
    private val stored: MutableMap<String, DownloadItem> = ConcurrentHashMap()

    val dir: File get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads").apply { mkdirs() }

    private val dao: MediaDao
        get() = (AppDatabase.instance ?: synchronized(AppDatabase.lock) {
            AppDatabase.instance ?: Room.databaseBuilder(context, AppDatabase::class.java, "downloads.db").build()
                .also { AppDatabase.instance = it }
        }).mediaDao

    init {
        executor.execute {
            try {
                dao.all().forEach { stored[it.key] = it }
            } catch (e: Exception) {
                LogUtils.log("DownloadManager load failed: $e")
            }
            initSource.trySetResult(null)
        }
    }

    /** Starts the item's download; without force, a finished or live one is not started again. */
    fun enqueue(item: DownloadItem, force: Boolean) {
        if (!initSource.task.isComplete) {
            pendingItems.add(item)
            return
        }
        val old = tasks[item.key]
        if (!force && (isFinished(item) || old != null && old.status != DownloadStatus.FAILED)) {
            if (old?.status == DownloadStatus.PAUSED) old.start()
            return
        }
        old?.stop(DownloadStatus.FAILED)
        tasks.remove(item.key)
        val task = DownloadTaskState(this, item)
        tasks[item.key] = task
        task.start()
    }

    fun isFinished(item: DownloadItem): Boolean =
        tasks[item.key]?.let { it.status == DownloadStatus.DONE } ?: stored.containsKey(item.key)

    /** The item's live task, if it has one. */
    fun ensureTask(item: DownloadItem): DownloadTaskState? = tasks[item.key]

    fun downloadedBytes(item: DownloadItem): Long = tasks[item.key]?.segments?.sumOf { it.downloadedBytes() } ?: 0L

    fun findByUrl(url: String): DownloadItem? = stored.values.firstOrNull { it.url == url }

    fun pause(item: DownloadItem) = tasks[item.key]?.pause()

    /** A paused task goes on; a failed one starts over as a new task, its part files keeping the bytes already fetched. */
    fun resume(item: DownloadItem) {
        val task = tasks[item.key] ?: return
        if (task.status == DownloadStatus.PAUSED) task.start() else if (task.status == DownloadStatus.FAILED) enqueue(task.item, true)
    }

    /** Stops a live download (or its merge) and drops its partial files. */
    fun cancel(item: DownloadItem) {
        val task = tasks.remove(item.key) ?: return
        if (task.status == DownloadStatus.MERGING) com.video.downloader.ffmpeg.FFmpegFeatureModuleImpl().cancel()
        task.stop(DownloadStatus.FAILED)
        task.segments.forEach { it.file.delete() }
    }

    /** Removes a finished item, its file and its row. */
    fun delete(item: DownloadItem) {
        cancel(item)
        stored.remove(item.key)?.let { File(it.filePath).delete() }
        executor.execute { dao.delete(item.key) }
        publish()
    }

    /** Gives a finished item a new title and a file named after it. */
    fun rename(item: DownloadItem, title: String) {
        val old = stored[item.key] ?: return
        val file = outputFile(old.copy(title = title))
        if (!File(old.filePath).renameTo(file)) return
        store(old.copy(title = title, filePath = file.path))
        tasks[item.key]?.let { it.item = stored[item.key]!! }
        publish()
    }

    fun store(item: DownloadItem) {
        stored[item.key] = item
        executor.execute { dao.insert(item) }
    }

    fun publish() {
        val live = synchronized(tasks) { tasks.values.filter { it.status != DownloadStatus.DONE }.map { it.item } }
        itemsState.update(live.reversed() + stored.values.sortedByDescending { it.createdAt })
    }

    /** A new file in dir named after the item's title, with the extension of its type. */
    fun outputFile(item: DownloadItem): File {
        val ext = if (item.audioUrl.isNotEmpty()) "mp4" else item.fileType.substringAfter('/', "mp4")
        val base = item.title.ifEmpty { item.key }.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").take(50).ifEmpty { "video" }
        var file = File(dir, "$base.$ext")
        var n = 1
        while (file.exists()) file = File(dir, "${base}_${n++}.$ext")
        return file
    }

    companion object {
        @JvmStatic
        fun isOnCellular(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }
}

/** Kind 0 runs once the stored items are loaded: starts the waiting picks and shows the list. */
class RepositoryTask(private val repository: DownloadManager, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 0) return
        val waiting = synchronized(repository.pendingItems) { repository.pendingItems.toList().also { repository.pendingItems.clear() } }
        waiting.forEach { repository.enqueue(it, false) }
        repository.publish()
    }
}
