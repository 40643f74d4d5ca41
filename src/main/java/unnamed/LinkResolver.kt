package unnamed

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import java.net.URI
import java.util.regex.Pattern

/** A lookup's outcome: status 0 found (items may be empty), 1 error, 2 login needed. */
class LookupResult(
    @JvmField val host: String?,
    @JvmField val status: Int,
    @JvmField val items: List<DownloadItem>,
    @JvmField val domain: String?,
    @JvmField val errorCode: String?
)

object LinkResolver {
    /** Looks the link up with the parser that knows it; blocks. A link no parser knows is an error. */
    @JvmStatic
    fun resolve(url: String): LookupResult {
        val host = try { URI(url).host } catch (e: Exception) { null }
        val domain = host?.removePrefix("www.")?.removePrefix("m.")
        val parser = parserFor(url)
            ?: return LookupResult(host, 1, emptyList(), domain, "unsupported_url")
        if (disabled(parser.getName())) {
            return LookupResult(host, 1, emptyList(), domain, "source_disabled")
        }
        val response = try {
            runBlocking { parser.parseMediaUrl(url) }
        } catch (e: Exception) {
            ParseResponse(null, url, 0, emptyList(), e.message ?: "unknown", 1)
        }
        val status = if (response.code == 0 || response.code == 2) response.code else 1
        return LookupResult(host, status, response.items, domain, response.error.ifEmpty { null })
    }

    /** The name of the site parser that knows the link, or null. */
    @JvmStatic
    fun platformOf(url: String): String? = siteParser(url)?.getName()

    private fun siteParser(url: String): MediaParser? = SourceIconResolver.sources.firstOrNull { it.matchesUrl(url) }

    private fun parserFor(url: String): MediaParser? = siteParser(url) ?: SourceIconResolver.fallback.takeIf { it.matchesUrl(url) }

    private fun disabled(name: String): Boolean =
        try { JsonUtils.toList(JSONArray(RemoteConfig.getString("disabled_media_sources"))).contains(name) } catch (e: Exception) { false }
}

/** The link parsers: each site's, then the fallback for any other link. */
object SourceIconResolver {
    @JvmField
    val sources: List<MediaParser> = listOf(TwitterMediaParser(), FacebookParser())

    @JvmField
    val fallback: MediaParser = DirectLinkParser()
}

object MediaSources {
    /** Default of disabled_media_sources: a JSON list of the parser names whose links are refused. */
    const val defaultDisabled = "[]"
}

/** The fallback parser: a link straight to a media file gives that file. */
class DirectLinkParser : MediaParser() {
    private val pattern = Pattern.compile("https?://\\S+\\.(mp4|m3u8|webm|mov|mp3|m4a)(\\?\\S*)?", Pattern.CASE_INSENSITIVE)

    override fun getName(): String = "other"

    override fun matchesUrl(url: String): Boolean = pattern.matcher(url).matches()

    override suspend fun parseMediaUrl(url: String): ParseResponse {
        val name = url.substringBefore('?').substringAfterLast('/')
        val audio = name.endsWith(".mp3", true) || name.endsWith(".m4a", true)
        val item = DownloadItem(
            key = UrlHasher.hash(url), title = name, source = getName(), url = url,
            fileType = if (audio) "audio/*" else "video/*", pageUrl = url
        )
        return ParseResponse(listOf(item), null, 0, url, "")
    }
}
