package unnamed

/**
 * Orders media items best quality first: by the height in the quality label ("720p"), then by the
 * pixel count of the raw size ("1280x720"). kind names the caller: 10 the v1.1 show, 11 GraphQL.
 */
class SortComparator(@JvmField val kind: Int) : Comparator<DownloadItem> {
    override fun compare(a: DownloadItem, b: DownloadItem): Int =
        compareValuesBy(b, a, { height(it.quality) }, { pixels(it.rawResolution) })

    private val digits = Regex("\\d+")

    private fun height(quality: String) = digits.find(quality)?.value?.toLongOrNull() ?: 0L

    private fun pixels(raw: String) =
        raw.split("x").takeIf { it.size == 2 }?.let { (w, h) -> (w.toLongOrNull() ?: 0L) * (h.toLongOrNull() ?: 0L) } ?: 0L
}
