package com.video.downloader.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import unnamed.MediaInfoAdapter
import unnamed.MediaInfoSpanSizeLookup

class DownloadMediaInfoTaskAdapter {

    class MediaInfoGridLayoutManager(
        context: Context,
        spanCount: Int,
        @JvmField val adapter: MediaInfoAdapter
    ) : GridLayoutManager(context, spanCount) {
        init {
            // Assigns a MediaInfoSpanSizeLookup built from this manager and the same span count.
            spanSizeLookup = MediaInfoSpanSizeLookup(this, spanCount)
        }
    }
}
