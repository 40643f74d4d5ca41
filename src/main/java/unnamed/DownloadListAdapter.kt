/*
 * Turns a list of download records into RecyclerView rows, mixing in at most one ad slot and an
 * optional empty-state row. Callers fill items and set currentAd, then call
 * configureLayoutManager, which picks list or grid geometry and sets spanCount and gridItemSize,
 * and then updateDisplayList, which places the ad using spanCount. getItemViewType maps each
 * display entry to a type code, onCreateViewHolder inflates a view for that code, and
 * onBindViewHolder fills it from DownloadItem fields and DownloadManager task state. NativeAd
 * objects are bound into their ad layout, while an ad that is a View is moved into a plain
 * container.
 */
package unnamed

import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.all.social.video.downloader.R
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter.MediaInfoGridLayoutManager
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.min

/**
 * layoutMode 0 gives single-column list rows, 1 a three-column square grid, and 2 or any other
 * value a two-column detail grid. showEmptyState decides whether an empty items list still yields
 * one placeholder row.
 */
class DownloadListAdapter(
    val downloadManager: DownloadManager,
    recyclerView: RecyclerView,
    var layoutMode: Int,
    val showEmptyState: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClickListener: BooleanCallback? = null
    var onItemLongClickListener: BooleanCallback? = null
    var onItemActionListener: BooleanCallback? = null
    var onItemMenuListener: BooleanCallback? = null
    var admobAdLoader: AdLoaderHelper? = null
    var adLoader: AdLoader? = null
    var maxAdLoader: AdLoader? = null
    var selectionListener: SelectionListener? = null

    /**
     * Source records in display order. Changes here reach the screen only after updateDisplayList
     * rebuilds displayItems from them.
     */
    val items: ArrayList<DownloadItem> = ArrayList()
    /**
     * Holds DownloadItem entries plus ListSentinel.AD and ListSentinel.EMPTY markers, so adapter
     * positions index this list, not items.
     */
    var displayItems: ArrayList<Any> = ArrayList()

    /**
     * Its ad is either a NativeAd or a View, and that choice decides both the row layout and the
     * bind path used for the ad slot.
     */
    var currentAd: AdHolderItem? = null

    var recyclerView: RecyclerView? = recyclerView
    /**
     * Pixel width of one grid cell. It is 0 in list mode, and onCreateViewHolder reads it for view
     * types 1 and 2.
     */
    var gridItemSize: Int = 0
    var spanCount = 1

    /**
     * Copies items, inserts at most one AD marker, appends EMPTY only when items is empty and
     * showEmptyState is set, then swaps the list in.
     */
    fun updateDisplayList() {
        val newList: ArrayList<Any> = ArrayList(items)

        // The ad goes after the first item in list mode, after the first row in grid mode,
        // or at the end when there are fewer items.
        var currentAdIndex = -1
        if (currentAd != null) {
            if (spanCount == 1) {
                // List mode example: with 5 items the ad lands at index 1, after the first row;
                // with 1 item it lands at index 1, the end; with 0 items it lands at index 0.
                currentAdIndex = if (items.size >= 2) 1 else items.size
            } else {
                // Grid example with spanCount 3: 7 items gives 3 rows, so firstRowCount is 3 and
                // the ad goes at index 3. 2 items gives 1 row and firstRowCount 3, which is not
                // below 2, so the ad goes at index 2, the end. 0 items gives 0 rows and index 0.
                val rowCount = ceil(items.size / spanCount.toFloat()).toInt()
                val firstRowCount = if (rowCount >= 1) spanCount else spanCount * rowCount
                currentAdIndex = if (firstRowCount < items.size) firstRowCount else items.size
            }
        }

        if (currentAdIndex >= 0) {
            newList.add(currentAdIndex, ListSentinel.AD)
        }

        // With an ad and no items, the result is [AD, EMPTY].
        if (items.isEmpty() && showEmptyState) {
            newList.add(ListSentinel.EMPTY)
        }

        displayItems = newList
        // The list is rebuilt wholesale with no diff, so every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Sets the layout manager, one spacing decoration, spanCount and gridItemSize together;
     * updateDisplayList and onCreateViewHolder depend on all of them.
     */
    fun configureLayoutManager() {
        recyclerView?.let { rv ->
            if (rv.getItemDecorationCount() >= 1) {
                // Drops the last decoration so repeated calls swap spacing rather than stacking
                // it. This relies on that last decoration being the one added here.
                rv.removeItemDecorationAt(rv.getItemDecorationCount() - 1)
            }

            val context = rv.context

            // An empty list falls back to list layout even in grid modes, so the empty row gets
            // full width and spanCount 1.
            if (layoutMode == 0 || items.isEmpty()) {
                rv.layoutManager = LinearLayoutManager(context)
                val topPadding = context.resources
                    .getDimensionPixelSize(R.dimen.download_item_pad_ver)
                rv.addItemDecoration(TopPaddingDecoration(this, topPadding))
                gridItemSize = 0
                spanCount = 1
                return
            }

            val resources = context.resources
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)

            // This is the screen width in dp, truncated.
            val widthDp = (dm.widthPixels / dm.density).toInt().toFloat()

            val wm2 = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm2 = DisplayMetrics()
            wm2.defaultDisplay.getMetrics(dm2)

            // Converts back to pixels: 440 dpi * 392 / 160 = 1078 px. Truncating to whole dp can
            // leave this a few pixels under the real width.
            val widthPx = (dm2.densityDpi * widthDp / DisplayMetrics.DENSITY_DEFAULT).toInt()

            val spacing: Int
            if (layoutMode == 1) {
                spanCount = 3
                spacing = resources.getDimensionPixelSize(R.dimen.grid_item_spacer)
            } else {
                spanCount = 2
                spacing = resources.getDimensionPixelSize(R.dimen.grid_item_detail_spacer)
            }

            // Subtracts spanCount + 1 gaps, meaning both outer edges plus the gaps between cells.
            // Example: 1078 px, 24 px spacing and 3 spans gives (1078 - 96) / 3 = 327 px.
            val itemWidth = (widthPx - spacing * (spanCount + 1)) / spanCount
            rv.layoutManager = MediaInfoGridLayoutManager(context, spanCount, this)
            rv.addItemDecoration(GridSpacingDecoration(spacing))
            gridItemSize = itemWidth
        }
    }

    /**
     * Casts without checking, so it throws ClassCastException at an AD or EMPTY position. Callers
     * must resolve sentinels first.
     */
    fun getDisplayItem(position: Int): DownloadItem {
        return displayItems[position] as DownloadItem
    }

    /**
     * Dereferences currentAd with !!, so call it only while an ad is set. A NativeAd uses
     * native_ad_item_1 when the remote value native_home_layout is 2 and the big layout otherwise;
     * any other ad type uses max_native_ad_big_item.
     */
    fun getNativeAdLayoutRes(): Int {
        if (currentAd!!.ad is NativeAd) {
            val nativeHomeLayout = RemoteConfig.getNumber("native_home_layout").toInt()
            return if (nativeHomeLayout == 2) {
                R.layout.native_ad_item_1
            } else {
                R.layout.admob_native_ad_big_item
            }
        }
        return R.layout.max_native_ad_big_item
    }

    /**
     * Codes: 0 list row, 1 square grid cell, 2 detail cell with fixed width only, 3 and 4 native
     * ad layouts, 5 empty row, 6 empty container for a View ad. Any other code falls through to
     * the native ad path after the when.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.download_list_item, parent, false)
                return DownloadItemViewHolder(this, view)
            }

            1 -> {
                val view = inflater.inflate(R.layout.download_list_grid_item, parent, false)
                // Both sides are gridItemSize, so cells are square and match the width computed in
                // configureLayoutManager.
                view.layoutParams.width = gridItemSize
                view.layoutParams.height = gridItemSize
                return GridItemViewHolder(this, view)
            }

            2 -> {
                val view = inflater.inflate(R.layout.download_list_grid_detailt_item, parent, false)
                view.layoutParams.width = gridItemSize
                return GridDetailViewHolder(this, view)
            }

            // Forces the ad view to the full screen width from the display size, regardless of
            // parent or span width.
            3, 4 -> {
                val layoutId = getNativeAdLayoutRes()
                val view = inflater.inflate(layoutId, parent, false)
                val layoutParams = view.layoutParams
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val point = Point()
                display.getSize(point)
                layoutParams.width = point.x
                return NativeAdViewHolder(view)
            }

            5 -> {
                val view = inflater.inflate(R.layout.download_list_empty_item, parent, false)
                return EmptyViewHolder(this, view)
            }

            6 -> {
                // Built in code with no inflation; the ad View itself is attached at bind time.
                val adContainer = FrameLayout(context)
                adContainer.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                return MaxAdViewHolder(adContainer)
            }
        }

        val layoutId = getNativeAdLayoutRes()
        val view = inflater.inflate(layoutId, parent, false)
        val layoutParams = view.layoutParams
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        display.getSize(point)
        layoutParams.width = point.x
        return NativeAdViewHolder(view)
    }

    override fun getItemCount(): Int = displayItems.size

    /**
     * The ad slot's type follows the layout getNativeAdLayoutRes picks (big native layout 4, max
     * layout 6, native_ad_item_1 3), so the type matches what onCreateViewHolder inflates for that
     * code.
     */
    override fun getItemViewType(position: Int): Int {
        val item = displayItems[position]
        if (item == ListSentinel.AD) {
            val layoutId = getNativeAdLayoutRes()
            if (layoutId == R.layout.admob_native_ad_big_item) return 4
            if (layoutId == R.layout.max_native_ad_big_item) return 6
            return 3
        }
        if (item == ListSentinel.EMPTY) {
            return 5
        }
        // Download rows take their type from layoutMode, and any mode above 2 is treated as the
        // detail grid.
        return when (layoutMode) {
            0 -> 0
            1 -> 1
            2 -> 2
            else -> 2
        }
    }

    /**
     * Dispatches on holder class. The empty and ad branches return before getDisplayItem, so
     * sentinel positions are never cast to DownloadItem.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyViewHolder) {
            return
        }

        if (holder is NativeAdViewHolder && currentAd?.ad is NativeAd) {
            val nativeAd = currentAd!!.ad as NativeAd

            val adView = holder.adView
            adView.visibility = View.VISIBLE

            // Set the icon view.
            val adIconView = adView.findViewById<ImageView>(R.id.ad_icon)
            // The icon row collapses when the ad has no icon drawable.
            if (nativeAd.icon != null && nativeAd.icon!!.drawable != null) {
                adIconView.visibility = View.VISIBLE
                adIconView.setImageDrawable(nativeAd.icon!!.drawable)
            } else {
                adIconView.visibility = View.GONE
            }
            adView.iconView = adIconView

            // Set the headline view.
            val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
            headlineView.text = nativeAd.headline
            adView.headlineView = headlineView

            // Set the body view, if present.
            val bodyView = adView.findViewById<TextView>(R.id.ad_body)
            // Body and media views are looked up with null checks because the layouts chosen by
            // getNativeAdLayoutRes need not all contain them.
            if (bodyView != null) {
                bodyView.text = nativeAd.body
                adView.bodyView = bodyView
            }

            // Set the MediaView, if present.
            val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
            if (mediaView != null) {
                adView.mediaView = mediaView

                if (nativeAd.mediaContent != null) {
                    mediaView.setMediaContent(nativeAd.mediaContent)
                }
                // Cap the media height to a share of the screen height.
                val context = adView.context
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val outPoint = Point()
                display.getSize(outPoint)
                // Example: a 2400 px tall screen with ratio 0.3 gives a 720 px cap. A WRAP_CONTENT
                // or MATCH_PARENT height is negative, so it never exceeds the cap and stays
                // unchanged.
                val ratio = RemoteConfig.nativeMediaHeightRatio()
                val height = (outPoint.y * ratio).toInt()
                LogUtils.log("AdmobNativeAdViewItemHolder " + mediaView.layoutParams.height + " , " + height + " , " + ratio)
                if (mediaView.layoutParams.height > height) {
                    mediaView.layoutParams.height = height
                    mediaView.requestLayout()
                    LogUtils.log("AdmobNativeAdViewItemHolder " + mediaView.width + " , " + mediaView.height)
                }
            }

            // Set the CTA view.
            val callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)
            if (nativeAd.callToAction != null) {
                callToActionView.visibility = View.VISIBLE
                callToActionView.text = nativeAd.callToAction
            } else {
                callToActionView.visibility = View.GONE
            }
            adView.callToActionView = callToActionView

            // Every asset view is assigned to the ad view before setNativeAd, so the ad is
            // attached with its views already registered.
            adView.setNativeAd(nativeAd)
            return
        }

        if (holder is MaxAdViewHolder && currentAd != null && currentAd!!.ad is View) {
            val maxAdView = currentAd!!.ad as View

            val adViewContainer = holder.container

            // A View can have only one parent, and addView throws if the ad is still inside
            // another container, such as an earlier holder. So it is detached first.
            val parent = maxAdView.parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(maxAdView)
            }

            // Clears anything the recycled container held before the current ad is added.
            adViewContainer.removeAllViews()

            adViewContainer.addView(maxAdView)

            adViewContainer.visibility = View.VISIBLE
            return
        }

        // From here the position holds a DownloadItem, because all sentinel holder types returned
        // above.
        val item = getDisplayItem(position)
        if (holder is DownloadItemViewHolder) {
            val itemHolder = holder
            val selectIcon = itemHolder.selectIcon
            val buttonsLayout = itemHolder.buttonsLayout
            val cancelButton = itemHolder.cancelButton
            val fileSizeView = itemHolder.fileSizeView
            val deleteButton = itemHolder.deleteButton
            val shareButton = itemHolder.shareButton
            val openButton = itemHolder.openButton
            val renameButton = itemHolder.renameButton
            val progressBar = itemHolder.progressBar
            val pauseButton = itemHolder.pauseButton

            val mediaItemKey = item.key
            val downloadManager = itemHolder.adapter.downloadManager

            val context = itemHolder.itemView.context

            Glide.with(context).load(item.thumbnailUrl).apply(itemHolder.requestOptions).into(itemHolder.thumbnailView)
            itemHolder.titleView.setText(item.title)

            val sourceLogoView = itemHolder.sourceLogoView
            when (item.source) {
                "facebook" -> sourceLogoView.setImageResource(R.drawable.logo_facebook)
                "twitter" -> sourceLogoView.setImageResource(R.drawable.logo_twitter)
                "tiktok" -> sourceLogoView.setImageResource(R.drawable.logo_tiktok)
                "instagram" -> sourceLogoView.setImageResource(R.drawable.logo_instagram)
                "threads" -> sourceLogoView.setImageResource(R.drawable.logo_threads)
                else -> sourceLogoView.setImageResource(R.drawable.logo_media_source_default)
            }

            // State 4 shows the select icon and cancel button only, and hides the size text,
            // progress bar and other actions.
            if (item.state == 4) {
                cancelButton.visibility = View.VISIBLE

                buttonsLayout.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                renameButton.visibility = View.GONE
                openButton.visibility = View.GONE
                shareButton.visibility = View.GONE
                deleteButton.visibility = View.GONE
                selectIcon.visibility = View.VISIBLE
                fileSizeView.visibility = View.GONE
                progressBar.visibility = View.INVISIBLE
            } else {
                selectIcon.visibility = View.GONE
                buttonsLayout.visibility = View.GONE

                fileSizeView.visibility = View.VISIBLE

                val size: String
                // Finished rows show total size and creation date, preferring the live task's
                // contentLength over the stored totalBytes.
                if (downloadManager.isFinished(item)) {
                    val task = downloadManager.tasks[mediaItemKey]
                    val contentLength = if (task != null) task.contentLength() else item.totalBytes
                    size = "${formatFileSize(context, contentLength)} ${dateFormat.format(Date(item.createdAt))}"
                } else {
                    val task = downloadManager.tasks[mediaItemKey]
                    val contentLength = if (task != null) task.contentLength() else item.totalBytes
                    // With no known total length, only the downloaded byte count is shown, e.g.
                    // "3.2 MB". Otherwise it shows "downloaded / total", plus a merging suffix
                    // while the task status is MERGING.
                    if (contentLength <= 0) {
                        downloadManager.ensureTask(item)
                        size = formatFileSize(context, downloadManager.downloadedBytes(item))
                    } else {
                        var downloadedString: String = formatFileSize(context, downloadManager.downloadedBytes(item))
                        val totalTask = downloadManager.tasks[mediaItemKey]
                        val totalLength = (if (totalTask != null) totalTask.contentLength() else item.totalBytes)
                        downloadedString = "$downloadedString / ${formatFileSize(context, totalLength)}"
                        val mergeTask = downloadManager.tasks[mediaItemKey]
                        if (mergeTask != null && DownloadStatus.MERGING == mergeTask.status) {
                            downloadedString = "$downloadedString - ${context.getString(R.string.merging_state)}"
                        }
                        size = downloadedString
                    }
                }

                fileSizeView.text = size

                if (downloadManager.isFinished(item)) {
                    progressBar.visibility = View.INVISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                    // The bar shows the adjusted figure from progressOf and turns indeterminate
                    // while the task is QUEUED.
                    progressBar.progress = progressOf(downloadManager.tasks[mediaItemKey])
                    val task = downloadManager.tasks[mediaItemKey]
                    progressBar.isIndeterminate = (task != null && DownloadStatus.QUEUED == task.status)
                }

                if (downloadManager.isFinished(item)) {
                    cancelButton.visibility = View.GONE
                    pauseButton.visibility = View.GONE
                    renameButton.visibility = View.VISIBLE
                    openButton.visibility = View.VISIBLE
                    shareButton.visibility = View.VISIBLE
                    deleteButton.visibility = View.VISIBLE
                } else {
                    cancelButton.visibility = View.VISIBLE
                    pauseButton.visibility = View.VISIBLE
                    // A PAUSED task shows the play icon so the button offers resume; any other
                    // status, or no task, shows pause.
                    val taskCheck = downloadManager.ensureTask(item)
                    if (taskCheck != null && DownloadStatus.PAUSED == taskCheck.status) {
                        pauseButton.setImageResource(R.drawable.ic_play)
                    } else {
                        pauseButton.setImageResource(R.drawable.ic_pause)
                    }
                    renameButton.visibility = View.GONE
                    openButton.visibility = View.GONE
                    shareButton.visibility = View.GONE
                    deleteButton.visibility = View.GONE
                }
            }

            // Duration is set in both the state-4 branch and the normal branch.
            itemHolder.durationView.text = NumberUtils.formatDuration(item.duration)
            return
        }

        // The square cell shows only the thumbnail, source icon and duration, with no size,
        // progress or actions.
        if (holder is GridItemViewHolder) {
            val gridHolder = holder
            Glide.with(gridHolder.itemView.context).load(item.thumbnailUrl).apply(gridHolder.requestOptions).into(gridHolder.thumbnailView)
            ParserUtils.bindSourceIcon(item.source, gridHolder.sourceLogoView)
            gridHolder.durationView.text = NumberUtils.formatDuration(item.duration)
            return
        }

        if (holder is GridDetailViewHolder) {
            val detailHolder = holder
            val context = detailHolder.itemView.context

            Glide.with(context).load(item.thumbnailUrl).apply(detailHolder.requestOptions).into(detailHolder.thumbnailView)

            ParserUtils.bindSourceIcon(item.source, detailHolder.sourceLogoView)

            detailHolder.durationView.text = NumberUtils.formatDuration(item.duration)
            // The detail cell uses the stored totalBytes directly and never consults a live task.
            detailHolder.fileSizeView.text = formatFileSize(context, item.totalBytes)
            detailHolder.dateView.text = dateFormat.format(Date(item.createdAt))
        }
    }

    /**
     * A null task counts as 100, and so does a task with no segments. A single segment gives a
     * plain percentage capped at 100, and 0 if it failed, has no info, or has a non-positive
     * length or byte count.
     */
    private fun progressOf(task: DownloadTaskState?): Int {
        if (task == null) {
            return 100
        }
        // For multi-segment tasks, any segment with no info, a failed info, or an unknown length
        // makes the whole result 0.
        if (task.segments.size > 1) {
            var gotBytes: Long = 0
            var totalBytes: Long = 0
            for (segment in task.segments) {
                val segmentLength = segment.contentLength()
                if (segment.source.info() == null) {
                    return 0
                }
                val segmentInfo = segment.source.info()
                if (segmentInfo!!.failed || segmentLength <= 0) {
                    return 0
                }
                gotBytes += segment.downloadedBytes()
                totalBytes += segmentLength
            }

            // Bigger downloads get a factor closer to 1: 0.75 under 30 MB, 0.80 from 30 MB, 0.86
            // from 50 MB, 0.93 from 100 MB, and 0.98 from 150 MB, all in decimal bytes.
            var factor = 0.75f
            if (totalBytes >= 150000000L) {
                factor = 0.98f
            } else if (totalBytes >= 100000000L) {
                factor = 0.93f
            } else if (totalBytes >= 50000000L) {
                factor = 0.86f
            } else if (totalBytes >= 30000000L) {
                factor = 0.80f
            }

            // The percentage is truncated before scaling. Example: 30 MB of 60 MB gives 50, times
            // 0.86 gives 43. The cap of 99 keeps a multi-segment bar below full.
            return min(((gotBytes * 100.0f / totalBytes).toInt() * factor).toInt(), 99)
        }

        if (task.segments.isEmpty()) return 100

        val segment = task.segments.first()

        if (segment.source.info() == null || segment.source.info()!!.failed) return 0

        return min(if (segment.downloadedBytes() <= 0 || segment.contentLength() <= 0) 0 else (segment.downloadedBytes() * 100.0f / segment.contentLength()).toInt(), 100)
    }

    companion object {
        @JvmField
        val dateFormat = SimpleDateFormat("yyyy/MM/dd")

        @JvmStatic
        fun formatFileSize(context: Context, size: Long): String {
            val mb = size / 1E6f
            if (mb >= 1) {
                return String.format(context.getString(R.string.file_size_mb), mb)
            }
            val kb = (size / 1000).toInt()
            if (kb >= 1) {
                return String.format(context.getString(R.string.file_size_kb), kb)
            }
            return String.format(context.getString(R.string.file_size_b), size.toInt())
        }
    }
}
