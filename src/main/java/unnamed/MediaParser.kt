package unnamed

import java.util.regex.Pattern

/** A site's link parser. Its settings are its remote config defaults; a config change re-applies them. */
abstract class MediaParser : ConfigProvider {
    open fun getSettings(): Map<String, Any> = emptyMap()

    open fun applySettings(force: Boolean) {}

    abstract fun getName(): String

    abstract fun matchesUrl(url: String): Boolean

    /** Looks the link up; blocks, so run it off the main thread. */
    abstract suspend fun parseMediaUrl(url: String): ParseResponse

    open fun release() {}

    override fun getConfig(): Map<String, Any> = getSettings()

    override fun onRemoteConfigChanged(fetched: Boolean) = applySettings(fetched)
}

/** A parser's answer: code 0 found (items may be empty), 1 error, 2 login needed. */
class ParseResponse(
    @JvmField val items: List<DownloadItem>,
    @JvmField val postId: String?,
    @JvmField val code: Int,
    @JvmField val url: String,
    @JvmField val error: String
) {
    /** The failure order: post id, link, elapsed time, items, error, code. */
    constructor(postId: String?, url: String, elapsed: Int, items: List<DownloadItem>, error: String, code: Int) :
        this(items, postId, code, url, error)
}

class ParseResult(
    @JvmField val tweetId: String,
    @JvmField val thumbnailUrl: String,
    @JvmField val userName: String,
    @JvmField val avatarUrl: String,
    @JvmField val text: String,
    @JvmField val items: List<DownloadItem>
)

/** A quality label ("720p") and the raw size read from a media URL ("1280x720"). */
class ResolutionInfo(@JvmField val resolution: String, @JvmField val rawResolution: String)

class RegexHolder(regex: String) {
    @JvmField
    val pattern: Pattern = Pattern.compile(regex)
}
