/*
 * Gson model of a status response. Gson writes the private fields from the JSON by reflection,
 * matching the SerializedName keys, and the public getters turn nulls into "" or empty lists, so
 * callers never see a missing string or list. A quoted status nests as another TweetResponse.
 * TweetConverter picks the first media that carries video_info.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** Gson model of the v1.1 statuses/show response, with the getters the Twitter parser reads. */
class TweetResponse {
    private var id: Long = 0
    @SerializedName("full_text") private var fullText: String? = null
    @SerializedName("display_text_range") private var displayRange: List<Int>? = null
    private var user: TweetUser? = null
    @SerializedName("extended_entities") private var entities: TweetEntities? = null
    /**
     * Same shape as the outer status, so its media can be read with the same getters.
     */
    @SerializedName("quoted_status") private var quoted: TweetResponse? = null

    fun getId(): Long = id
    fun getFullText(): String = fullText ?: ""
    fun getDisplayRange(): List<Int> = displayRange ?: emptyList()
    fun getUser(): TweetUser? = user
    fun getQuoted(): TweetResponse? = quoted
    /**
     * Reads media only from extended_entities; no entities gives an empty list.
     */
    fun getMedia(): List<TweetMedia> = entities?.media ?: emptyList()
}

class TweetUser {
    private var id: Long = 0
    private var name: String? = null
    @SerializedName("profile_image_url_https") private var avatarUrl: String? = null
    private var lang: String? = null

    fun getUserId(): Long = id
    fun getUserName(): String = name ?: ""
    fun getAvatarUrl(): String = avatarUrl ?: ""
    fun getLang(): String = lang ?: ""
}

class TweetEntities {
    var media: List<TweetMedia>? = null
}

/** One attached media: its thumbnail (url), its page (source) and its video variants (playlist). */
class TweetMedia {
    private var id: Long = 0
    @SerializedName("media_url_https") private var url: String? = null
    @SerializedName("expanded_url") private var source: String? = null
    /**
     * Absent for photos. That makes hasVideo false, and getPlaylist then returns an empty
     * playlist.
     */
    @SerializedName("video_info") private var playlist: TweetPlaylist? = null

    fun getId(): Long = id
    fun getUrl(): String = url ?: ""
    fun getSource(): String = source ?: ""
    /**
     * A fresh empty playlist on each call when the media has no video_info.
     */
    fun getPlaylist(): TweetPlaylist = playlist ?: TweetPlaylist()
    fun hasVideo(): Boolean = playlist != null
}

class TweetPlaylist {
    /**
     * Integer millis; getDuration drops the remainder, so 12999 gives 12.
     */
    @SerializedName("duration_millis") private var durationMillis: Long = 0
    private var variants: List<TweetVariant>? = null

    fun getVariants(): List<TweetVariant> = variants ?: emptyList()

    /** In whole seconds. */
    fun getDuration(): Long = durationMillis / 1000L
}

class TweetVariant {
    private var bitrate: Int = 0
    @SerializedName("content_type") private var contentType: String? = null
    private var url: String? = null

    fun getBitrate(): Int = bitrate
    fun getContentType(): String? = contentType
    fun getUrl(): String = url ?: ""
}

/**
 * A tweet whose only video is in its quoted status gives null here, since only the outer media
 * list is searched.
 */
object TweetConverter {
    /** The tweet's first media that has video variants, or null. */
    @JvmStatic
    fun convert(tweet: TweetResponse): TweetMedia? = tweet.getMedia().firstOrNull { it.hasVideo() }
}
