/*
 * Supplies a grid layout manager for the download list whose per-item span widths come from a
 * custom lookup.
 */
package com.video.downloader.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import unnamed.DownloadListAdapter
import unnamed.MediaInfoSpanSizeLookup

class DownloadMediaInfoTaskAdapter {

    class MediaInfoGridLayoutManager(
        context: Context,
        spanCount: Int,
        @JvmField val adapter: DownloadListAdapter
    ) : GridLayoutManager(context, spanCount) {
        init {
            // The lookup is given this manager and the span count.
            spanSizeLookup = MediaInfoSpanSizeLookup(this, spanCount)
        }
    }
}
