package unnamed

/**
 * One media entry: what a link lookup finds, what the download list shows and what the database
 * keeps. The parsers build it in their own argument order.
 */
data class DownloadItem(
    val key: String = "",
    val author: String = "",
    val authorAvatar: String = "",
    val title: String = "",
    val source: String = "",
    val url: String = "",
    val audioUrl: String = "",
    val fileType: String = "",
    val quality: String = "",
    val rawResolution: String = "",
    val thumbnailUrl: String = "",
    val postId: String = "",
    val duration: Long = 0L,
    val totalBytes: Long = 0L,
    val createdAt: Long = 0L,
    val state: Int = 0,
    val filePath: String = "",
    val pageUrl: String = "",
) {
    /** The parsers' order: id, author, avatar, text, source, video, audio, type, quality, raw, thumbnail, duration, size, date, post. */
    constructor(
        key: String, author: String, authorAvatar: String, title: String, source: String, url: String,
        audioUrl: String, fileType: String, quality: String, rawResolution: String, thumbnailUrl: String,
        duration: Long, totalBytes: Long, createdAt: Long, postId: String
    ) : this(key, author, authorAvatar, title, source, url, audioUrl, fileType, quality, rawResolution,
        thumbnailUrl, postId, duration, totalBytes, createdAt)

    val hostType: String get() = source
    val thumbnail: String get() = thumbnailUrl

    companion object {
        /**
         * The compiled data-class copy: a field whose bit in mask is clear takes the given value,
         * one whose bit is set keeps the item's. The given values are, in order, title (bit 3),
         * file type (7), quality (8), thumbnail (10), created-at (14) and file path (16).
         */
        @JvmStatic
        fun copyWith(
            item: DownloadItem, title: String?, fileType: String?, quality: String?, thumbnailUrl: String?,
            createdAt: Long, filePath: String?, mask: Int
        ): DownloadItem {
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            return item.copy(
                title = if (keep(3) || title == null) item.title else title,
                fileType = if (keep(7) || fileType == null) item.fileType else fileType,
                quality = if (keep(8) || quality == null) item.quality else quality,
                thumbnailUrl = if (keep(10) || thumbnailUrl == null) item.thumbnailUrl else thumbnailUrl,
                createdAt = if (keep(14)) item.createdAt else createdAt,
                filePath = if (keep(16) || filePath == null) item.filePath else filePath,
            )
        }
    }
}

