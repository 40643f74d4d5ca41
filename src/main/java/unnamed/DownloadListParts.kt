package unnamed

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter.MediaInfoGridLayoutManager
import java.io.File

/** The rows of displayItems that are not downloads. */
enum class ListSentinel { AD, EMPTY }

/** The ad the list shows: a NativeAd or a MAX ad View. */
class AdHolderItem(val ad: Any)

/** Loads the list's ad (MAX or native). */
interface AdLoader

/** Loads the list's AdMob native ad. */
interface AdLoaderHelper

/** Told when the selected rows change. */
interface SelectionListener

/** A list row: thumbnail, title, source, size or progress, and the buttons that act on the item. */
class DownloadItemViewHolder(@JvmField val adapter: DownloadListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val requestOptions = RequestOptions().centerCrop()
    val thumbnailView: ImageView = view.findViewById(R.id.thumbnail)
    val titleView: TextView = view.findViewById(R.id.title)
    val sourceLogoView: ImageView = view.findViewById(R.id.source_logo)
    val durationView: TextView = view.findViewById(R.id.duration)
    val fileSizeView: TextView = view.findViewById(R.id.file_size)
    val progressBar: ProgressBar = view.findViewById(R.id.progress)
    val selectIcon: ImageView = view.findViewById(R.id.select_icon)
    val buttonsLayout: View = view.findViewById(R.id.buttons)
    val pauseButton: ImageView = view.findViewById(R.id.btn_pause)
    val cancelButton: View = view.findViewById(R.id.btn_cancel)
    val openButton: View = view.findViewById(R.id.btn_open)
    val shareButton: View = view.findViewById(R.id.btn_share)
    val renameButton: View = view.findViewById(R.id.btn_rename)
    val deleteButton: View = view.findViewById(R.id.btn_delete)

    init {
        val manager = adapter.downloadManager
        onClick(pauseButton) {
            val status = manager.tasks[it.key]?.status
            if (status == DownloadStatus.PAUSED || status == DownloadStatus.FAILED) manager.resume(it) else manager.pause(it)
        }
        onClick(cancelButton) { manager.cancel(it) }
        onClick(deleteButton) { manager.delete(it) }
        onClick(openButton) { send(Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(it), "video/*")) }
        onClick(shareButton) { send(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uriOf(it))) }
        onClick(renameButton) { item ->
            val input = EditText(view.context).apply { setText(item.title) }
            AlertDialog.Builder(view.context).setView(input).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> manager.rename(item, input.text.toString()) }.show()
        }
    }

    private fun onClick(button: View, action: (DownloadItem) -> Unit) = button.setOnClickListener {
        if (bindingAdapterPosition != RecyclerView.NO_POSITION) action(adapter.getDisplayItem(bindingAdapterPosition))
    }

    private fun uriOf(item: DownloadItem) =
        FileProvider.getUriForFile(itemView.context, itemView.context.packageName + ".fileprovider", File(item.filePath))

    private fun send(intent: Intent) = try {
        itemView.context.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    } catch (e: RuntimeException) {
        LogUtils.log("Cannot open the file: $e")
    }
}

/** A square grid cell: thumbnail, source and duration. */
open class GridCellViewHolder(@JvmField val adapter: DownloadListAdapter, view: View) : RecyclerView.ViewHolder(view) {
    val requestOptions = RequestOptions().centerCrop()
    val thumbnailView: ImageView = view.findViewById(R.id.thumbnail)
    val sourceLogoView: ImageView = view.findViewById(R.id.source_logo)
    val durationView: TextView = view.findViewById(R.id.duration)
}

class GridItemViewHolder(adapter: DownloadListAdapter, view: View) : GridCellViewHolder(adapter, view)

/** A grid cell that also shows the size and date; a sibling of GridItemViewHolder, so the adapter binds its details. */
class GridDetailViewHolder(adapter: DownloadListAdapter, view: View) : GridCellViewHolder(adapter, view) {
    val fileSizeView: TextView = view.findViewById(R.id.file_size)
    val dateView: TextView = view.findViewById(R.id.date)
}

class NativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val adView = view as NativeAdView
}

class MaxAdViewHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

class EmptyViewHolder(adapter: DownloadListAdapter, view: View) : RecyclerView.ViewHolder(view)

/** Space above each row and below the last. */
class TopPaddingDecoration(private val adapter: DownloadListAdapter, private val padding: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = padding
        if (parent.getChildAdapterPosition(view) == adapter.itemCount - 1) outRect.bottom = padding
    }
}

/** Equal gaps around and between grid cells; full-width rows keep the outer gaps. */
class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val span = (parent.layoutManager as GridLayoutManager).spanCount
        val column = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex
        outRect.left = spacing - column * spacing / span
        outRect.right = (column + 1) * spacing / span
        outRect.bottom = spacing
        if (parent.getChildAdapterPosition(view) < span) outRect.top = spacing
    }
}

/** Ad and empty rows take the whole row; downloads one cell. */
class MediaInfoSpanSizeLookup(private val manager: MediaInfoGridLayoutManager, private val spanCount: Int) :
    GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int) = if (manager.adapter.displayItems[position] is ListSentinel) spanCount else 1
}

object NumberUtils {
    /** Seconds as m:ss, or h:mm:ss from an hour. */
    @JvmStatic
    fun formatDuration(seconds: Long): String =
        if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        else "%d:%02d".format(seconds / 60, seconds % 60)
}
