/*
 * Turns a tweet link or short link into a list of downloadable video variants. parseMediaUrl calls
 * resolveMedia, which gets the tweet id from the link, or from a short link's redirect target, and
 * makes sure a guest token is cached. It then queries the GraphQL tweet endpoint and, when that
 * returns nothing, the show-status endpoint. Both fetchers fetch a new token and retry once on
 * error code 239. parseTweetDetails or parseGidTweet turn the JSON into DownloadItem lists and
 * fall back to a quoted tweet's items when there are none. The guest token, its timestamp and the
 * supported URL patterns live in the companion object, so every instance shares them.
 */
package unnamed

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern

class TwitterMediaParser : MediaParser() {
    val tweetUrlPattern = RegexHolder("(x|twitter)\\.com/.+/status/\\d{15,}")
    /**
     * Starts as defaultHeaders and is replaced as a whole by applySettings. Every request copies
     * each entry through toString, so a null value is sent as the text "null".
     */
    var headers: Map<String, Any?> = defaultHeaders
    /**
     * Created from ClientFactory on first use, which is the first guest token or tweet request.
     */
    val httpClient: OkHttpClient by lazy { ClientFactory.okHttpClient }

    /**
     * Reports the built-in defaults under the same keys that applySettings reads. If a put throws,
     * the exception is swallowed and the JSON object keeps only the headers copied before it.
     */
    override fun getSettings(): Map<String, Any> {
        val obj = JSONObject()
        try {
            for (e in defaultHeaders.entries) {
                obj.put(e.key, e.value)
            }
        } catch (ex: Exception) {
        }
        return mapOf("tw_req_headers" to obj, "tw_client_config" to "")
    }

    override fun applySettings(force: Boolean) {
        // Each remote value is applied only when non-empty, so a missing key keeps the current
        // headers and patterns.
        val headersJson = RemoteConfig.getString("tw_req_headers")
        if (headersJson.isNotEmpty()) {
            // Replaces the whole map, so a default header absent from the remote JSON is dropped;
            // the request builders still add fallbacks for six header names when the map lacks
            // them.
            headers = JsonUtils.parseMap(headersJson).toMap()
        }
        val cfg = RemoteConfig.getString("tw_client_config")
        if (cfg.isNotEmpty()) {
            val config = JsonUtils.parseMap(cfg)
            if (config.containsKey("consumer_key") && config.containsKey("consumer_secret")) {
                config["consumer_key"].toString()
                config["consumer_secret"].toString()
            }
        }
        // The "twitter" list replaces the shared companion patterns, so the change reaches every
        // instance. An empty list leaves the current patterns in place.
        val json = RemoteConfig.getString("supported_urls")
        try {
            if (json.isNotEmpty()) {
                val map = JsonUtils.parseMap(json)
                if (map.containsKey("twitter")) {
                    // A value that is not a List throws here and is caught below, leaving the
                    // patterns unchanged. A bad regex later in the loop throws after the clear,
                    // leaving only the patterns compiled before it.
                    val arr = map["twitter"] as List<*>
                    if (arr.isNotEmpty()) {
                        mediaUrlPatterns.clear()
                        for (item in arr) {
                            val regexSyntax = item.toString()
                            mediaUrlPatterns.add(Pattern.compile(regexSyntax))
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
        }
    }

    override fun getName(): String {
        return "twitter"
    }

    override fun matchesUrl(url: String): Boolean {
        for (p in mediaUrlPatterns) {
            if (p.matcher(url).matches()) {
                return true
            }
        }
        return false
    }

    /**
     * Exceptions are caught and never propagate. Failures return code 1, with the exception
     * message, the lookup's own error, or "unknown_tweet_id" as the error.
     */
    override suspend fun parseMediaUrl(url: String): ParseResponse {
        return try {
            // resolveMedia reports most failures as a null result plus an error string. Network
            // exceptions and Gson parse errors from it are not caught there and land in the catch
            // below.
            val (parseResult, errorMsg) = resolveMedia(url)
            if (parseResult != null) {
                val items = parseResult.items
                LogUtils.log("TWMediaParser check tweetVideo ${items.size}")
                // A parsed tweet builds a response from its items and tweet id even when it has no
                // items. In that case the error becomes no_media_found; otherwise it is the
                // lookup's error string, which is empty on the paths that return a result.
                val err = if (items.isEmpty()) "no_media_found" else errorMsg
                ParseResponse(items, parseResult.tweetId, 0, url, err)
            } else {
                // An empty error, for example when the tweet JSON has neither tweetResult nor
                // tweet_results, is reported as unknown_tweet_id.
                ParseResponse(null, url, 0, emptyList(), errorMsg.ifEmpty { "unknown_tweet_id" }, 1)
            }
        } catch (e: Exception) {
            LogUtils.log("parseURL $url err : $e")
            val err = e.message ?: "unknown"
            ParseResponse(null, url, 0, emptyList(), err, 1)
        }
    }

    /**
     * Returns the parsed tweet, or null, paired with an error string. The order is fixed: resolve
     * the id, make sure a guest token exists, try the GraphQL lookup, then fall back to the
     * show-status lookup.
     */
    private suspend fun resolveMedia(originalUrl: String): Pair<ParseResult?, String> {
        var tweetId: String? = null
        val urlMatcher = tweetUrlPattern.pattern.matcher(originalUrl)
        // find(0) scans from the start of the link. group() is used only to tell whether a match
        // exists; the id itself is taken from the full link by extractTweetId.
        val containsTweetId = urlMatcher.find(0)
        var text: String? = null
        if (containsTweetId) {
            text = urlMatcher.group()
        }
        if (text == null) {
            // A link without a tweet id (a short link): take the id from its redirect target
            // without following it
            try {
                // Reading responseCode sends the request. With redirects turned off, the status
                // and the Location header of the first hop are what remain visible.
                val connection = URL(originalUrl).openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                val responseCode = connection.responseCode
                // Accepts 300, 301, 302, 303, 307 and 308 as redirects. Any other status leaves
                // text null, and the result becomes unknown_tweet_id.
                val isRedirect = (
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode == HttpURLConnection.HTTP_MULT_CHOICE ||
                    responseCode == 307 ||
                    responseCode == 308
                )
                // The Location header may be absent, giving null. Example: a target
                // ".../status/1789?s=20" yields the id "1789".
                text = if (isRedirect) connection.getHeaderField("Location") else null
            } catch (e: Exception) {
                text = null
            }
            tweetId = extractTweetId(text)
        } else {
            tweetId = extractTweetId(originalUrl)
        }
        LogUtils.log("TWMediaParser parseURL $originalUrl to tweetID :  $tweetId")
        if (tweetId == null) {
            return Pair(null, "unknown_tweet_id")
        }
        // The guest token is reused for two hours
        if (guestToken.isEmpty() || System.currentTimeMillis() - guestTokenTimestamp >= 2L * 60L * 60L * 1000L) {
            // Token and timestamp are companion fields shared by all instances. The timestamp is
            // set even when the fetch returns empty, but an empty token fails the isEmpty check
            // and is fetched again on the next call. The limit is 2 × 60 × 60 × 1000 = 7,200,000
            // ms.
            guestToken = fetchGuestToken()
            guestTokenTimestamp = System.currentTimeMillis()
        }
        if (guestToken.isEmpty()) {
            return Pair(null, "missing_guest_token")
        }
        // An empty string is the fetcher's only failure signal, covering a non-200 reply and a
        // failed retry alike.
        val resultStr = fetchTweetDetailsJson(guestToken, tweetId)
        val gidTweet: ParseResult?
        if (resultStr.isEmpty()) {
            val showTweetRes = fetchShowTweetJson(guestToken, tweetId)
            // Gson gives null for an empty string, so a failed fallback ends as a null result.
            // Malformed JSON throws instead, and its message reaches parseMediaUrl's catch.
            val tweetResponse = Gson().fromJson(showTweetRes, TweetResponse::class.java)
            if (tweetResponse != null) {
                gidTweet = parseGidTweet(tweetResponse)
            } else {
                gidTweet = null
            }
            return Pair(gidTweet, "")
        } else {
            try {
                val root = JSONObject(resultStr)
                // Accepts either wrapper key and checks tweetResult first.
                val tweetObj = JsonUtils.getObject("tweetResult", root)
                    ?: JsonUtils.getObject("tweet_results", root)
                if (tweetObj != null) {
                    // Any throw while parsing, including a variant that is not a JSONObject, ends
                    // in the catch below, which hands its message to the caller as the error.
                    val result = parseTweetDetails(tweetId, tweetObj)
                    return Pair(result, "")
                }
            } catch (ex: Throwable) {
                return Pair(null, ex.message ?: "unknown")
            }
            // Valid JSON without either key gives a null result with an empty error, which
            // parseMediaUrl turns into unknown_tweet_id.
            return Pair(null, "")
        }
    }

    override fun release() {
    }

    /**
     * Returns the guest_token field of a 200 reply. It returns "" on any other status, a missing
     * body, invalid JSON or a missing field. Exceptions from execute are not caught and propagate
     * to parseMediaUrl.
     */
    fun fetchGuestToken(): String {
        val reqBuilder = Request.Builder()
        reqBuilder.url("https://api.twitter.com/1.1/guest/activate.json")
        // Configured headers go first; each fallback below is added only when the map lacks that
        // exact key. containsKey is case-sensitive, while OkHttp's header() replaces names
        // case-insensitively, so a configured "user-agent" is overwritten by the fallback
        // User-Agent.
        for (h in headers.entries) {
            reqBuilder.header(h.key, h.value.toString())
        }
        if (!headers.containsKey("User-Agent")) {
            reqBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52")
        }
        if (!headers.containsKey("Accept")) {
            reqBuilder.header("Accept", "*/*")
        }
        if (!headers.containsKey("Accept-Language")) {
            reqBuilder.header("Accept-Language", "de,en-US;q=0.7,en;q=0.3")
        }
        if (!headers.containsKey("te")) {
            reqBuilder.header("te", "trailers")
        }
        if (!headers.containsKey("Content-Type")) {
            reqBuilder.header("Content-Type", "application/json;charset=UTF-8")
        }
        if (!headers.containsKey("Authorization")) {
            reqBuilder.header("Authorization", "Bearer YOUR_BEARER_TOKEN")
        }
        // OkHttp needs a non-null body for POST, so an empty JSON body is sent.
        val body = "".toRequestBody(jsonMediaType)
        reqBuilder.method("POST", body)
        val request = reqBuilder.build()
        val response = httpClient.newCall(request).execute()
        val respCode = response.code
        LogUtils.log("TWMediaParser getGuestToken response: $respCode, ${request.url}")
        var token = ""
        if (respCode == 200) {
            val body = response.body
            if (body != null) {
                val bodyText = body.string()
                LogUtils.log("TWMediaParser getGuestToken body length: ${bodyText.length}")
                try {
                    val obj = JSONObject(bodyText)
                    token = obj.optString("guest_token", "")
                } catch (e: Exception) {
                    token = ""
                }
            }
        }
        return token
    }

    /**
     * Builds a GET on the GraphQL endpoint as queryId/operationName, with variables, features and
     * fieldToggles each sent as URL-encoded JSON. Example: tweet id "123" puts "tweetId": "123"
     * into the variables JSON. The caller reads the returned Response.
     */
    fun executeTweetDetailsRequest(token: String, tweetId: String): Response {
        val queryIdPath = "/$queryId"
        val operationPath = "/$operationName"
        val varStr = "?variables=" + URLEncoder.encode(variablesTemplate.replace("{{tweetId}}", tweetId))
        val featuresStr = "&features=" + URLEncoder.encode(featuresJson)
        val toggleStr = "&fieldToggles=" + URLEncoder.encode(fieldTogglesJson)
        val urlStr = "https://api.x.com/graphql$queryIdPath$operationPath$varStr$featuresStr$toggleStr"
        LogUtils.log("TWMediaParser internalExecuteRequestShowTweetDetails $urlStr")
        val reqBuilder = Request.Builder()
        reqBuilder.url(urlStr)
        for (h in headers.entries) {
            reqBuilder.header(h.key, h.value.toString())
        }
        if (!headers.containsKey("User-Agent")) {
            reqBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52")
        }
        if (!headers.containsKey("Accept")) {
            reqBuilder.header("Accept", "*/*")
        }
        if (!headers.containsKey("Accept-Language")) {
            reqBuilder.header("Accept-Language", "de,en-US;q=0.7,en;q=0.3")
        }
        if (!headers.containsKey("te")) {
            reqBuilder.header("te", "trailers")
        }
        if (!headers.containsKey("Content-Type")) {
            reqBuilder.header("Content-Type", "application/json;charset=UTF-8")
        }
        if (!headers.containsKey("Authorization")) {
            reqBuilder.header("Authorization", "Bearer YOUR_BEARER_TOKEN")
        }
        // Set after the configured headers, so it replaces any x-guest-token value from the map.
        reqBuilder.header("x-guest-token", token)
        // OkHttp needs a null body for GET.
        reqBuilder.method("GET", null)
        val request = reqBuilder.build()
        return httpClient.newCall(request).execute()
    }

    /**
     * Calls the show-status endpoint with tweet_mode=extended and the same header rules as the
     * GraphQL request. The body is later read by Gson into TweetResponse.
     */
    fun executeShowTweetRequest(token: String, tweetId: String): Response {
        val urlStr = "https://api.twitter.com/1.1/statuses/show/$tweetId.json?tweet_mode=extended"
        val reqBuilder = Request.Builder()
        reqBuilder.url(urlStr)
        for (h in headers.entries) {
            reqBuilder.header(h.key, h.value.toString())
        }
        if (!headers.containsKey("User-Agent")) {
            reqBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52")
        }
        if (!headers.containsKey("Accept")) {
            reqBuilder.header("Accept", "*/*")
        }
        if (!headers.containsKey("Accept-Language")) {
            reqBuilder.header("Accept-Language", "de,en-US;q=0.7,en;q=0.3")
        }
        if (!headers.containsKey("te")) {
            reqBuilder.header("te", "trailers")
        }
        if (!headers.containsKey("Content-Type")) {
            reqBuilder.header("Content-Type", "application/json;charset=UTF-8")
        }
        if (!headers.containsKey("Authorization")) {
            reqBuilder.header("Authorization", "Bearer YOUR_BEARER_TOKEN")
        }
        reqBuilder.header("x-guest-token", token)
        reqBuilder.method("GET", null)
        val request = reqBuilder.build()
        return httpClient.newCall(request).execute()
    }

    /**
     * Returns the body of a 200 reply. Otherwise it reads the error body and looks for an "errors"
     * entry with numeric code 239. On a match it fetches a new token and retries once; any other
     * outcome returns "".
     */
    fun fetchTweetDetailsJson(token: String, tweetId: String): String {
        var retryWithNewToken = false
        val resp = executeTweetDetailsRequest(token, tweetId)
        val respBody = resp.body
        val respCode = resp.code
        if (respCode == 200 && respBody != null) {
            return respBody.string()
        }
        try {
            // A null body throws here and the empty catch swallows it, so no retry happens.
            // Non-JSON error text is handled the same way.
            val errorStr = respBody!!.string()
            LogUtils.log("TWMediaParser showTweetDetails $tweetId err $respCode , $errorStr")
            val root = JsonUtils.parseMap(errorStr)
            if (root.containsKey("errors")) {
                val errorsList = root["errors"]
                if (errorsList is List<*>) {
                    for (errorItem in errorsList) {
                        // The code must be a Number. toInt also accepts a decoded double such as
                        // 239.0.
                        if (errorItem is Map<*, *> && errorItem.containsKey("code") && errorItem["code"] is Number) {
                            val errorCode = (errorItem["code"] as Number).toInt()
                            if (errorCode == 239) {
                                retryWithNewToken = true
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
        // On error code 239, fetch a new guest token and retry once
        if (retryWithNewToken) {
            // The new token overwrites the shared companion token and resets its timestamp, so
            // later calls reuse it. A failed retry is not inspected again.
            guestToken = fetchGuestToken()
            guestTokenTimestamp = System.currentTimeMillis()
            val newResp = executeTweetDetailsRequest(guestToken, tweetId)
            if (newResp.code == 200) {
                val newBody = newResp.body
                if (newBody != null) {
                    return newBody.string()
                }
            }
        }
        return ""
    }

    /**
     * Follows the same rules as fetchTweetDetailsJson, for the show-status request: the body on
     * 200, one retry with a new shared token on code 239, and "" otherwise.
     */
    fun fetchShowTweetJson(token: String, tweetId: String): String {
        var retryWithNewToken = false
        val resp = executeShowTweetRequest(token, tweetId)
        val respBody = resp.body
        val respCode = resp.code
        if (respCode == 200 && respBody != null) {
            return respBody.string()
        }
        try {
            val errorStr = respBody!!.string()
            LogUtils.log("showTweetId $tweetId err $respCode , $errorStr")
            val root = JsonUtils.parseMap(errorStr)
            if (root.containsKey("errors")) {
                val errorsList = root["errors"]
                if (errorsList is List<*>) {
                    for (errorItem in errorsList) {
                        if (errorItem is Map<*, *> && errorItem.containsKey("code") && errorItem["code"] is Number) {
                            val errorCode = (errorItem["code"] as Number).toInt()
                            if (errorCode == 239) {
                                retryWithNewToken = true
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        }
        // On error code 239, fetch a new guest token and retry once
        if (retryWithNewToken) {
            guestToken = fetchGuestToken()
            guestTokenTimestamp = System.currentTimeMillis()
            val newResp = executeShowTweetRequest(guestToken, tweetId)
            if (newResp.code == 200) {
                val newBody = newResp.body
                if (newBody != null) {
                    return newBody.string()
                }
            }
        }
        return ""
    }

    companion object {
        /**
         * The empty string means no token yet. resolveMedia and both fetchers read and write this
         * field.
         */
        var guestToken: String = ""
        /**
         * Milliseconds since the epoch when the token was last fetched; resolveMedia compares it
         * against the two-hour window.
         */
        var guestTokenTimestamp: Long = 0L
        /**
         * Default supported-link patterns, replaced by the remote supported_urls list.
         */
        val mediaUrlPatterns = arrayListOf(
            Pattern.compile("https?://.*twitter\\.com/.*"),
            Pattern.compile("https?://t.co/.*"),
            Pattern.compile("https?://x.com/.*")
        )
        /**
         * The initial value of every instance's headers and the values getSettings reports.
         */
        val defaultHeaders = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52",
            "Authorization" to "Bearer YOUR_BEARER_TOKEN"
        )
        const val featuresJson = "{\n" +
            "    \"creator_subscriptions_tweet_preview_api_enabled\": true,\n" +
            "    \"premium_content_api_read_enabled\": false,\n" +
            "    \"communities_web_enable_tweet_community_results_fetch\": true,\n" +
            "    \"c9s_tweet_anatomy_moderator_badge_enabled\": true,\n" +
            "    \"responsive_web_grok_analyze_button_fetch_trends_enabled\": false,\n" +
            "    \"responsive_web_grok_analyze_post_followups_enabled\": false,\n" +
            "    \"responsive_web_jetfuel_frame\": true,\n" +
            "    \"responsive_web_grok_share_attachment_enabled\": true,\n" +
            "    \"articles_preview_enabled\": true,\n" +
            "    \"responsive_web_edit_tweet_api_enabled\": true,\n" +
            "    \"graphql_is_translatable_rweb_tweet_is_translatable_enabled\": true,\n" +
            "    \"view_counts_everywhere_api_enabled\": true,\n" +
            "    \"longform_notetweets_consumption_enabled\": true,\n" +
            "    \"responsive_web_twitter_article_tweet_consumption_enabled\": true,\n" +
            "    \"tweet_awards_web_tipping_enabled\": false,\n" +
            "    \"responsive_web_grok_show_grok_translated_post\": false,\n" +
            "    \"responsive_web_grok_analysis_button_from_backend\": true,\n" +
            "    \"creator_subscriptions_quote_tweet_preview_enabled\": false,\n" +
            "    \"freedom_of_speech_not_reach_fetch_enabled\": true,\n" +
            "    \"standardized_nudges_misinfo\": true,\n" +
            "    \"tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled\": true,\n" +
            "    \"longform_notetweets_rich_text_read_enabled\": true,\n" +
            "    \"longform_notetweets_inline_media_enabled\": true,\n" +
            "    \"payments_enabled\": false,\n" +
            "    \"rweb_xchat_enabled\": false,\n" +
            "    \"profile_label_improvements_pcf_label_in_post_enabled\": true,\n" +
            "    \"rweb_tipjar_consumption_enabled\": true,\n" +
            "    \"verified_phone_label_enabled\": false,\n" +
            "    \"responsive_web_grok_image_annotation_enabled\": true,\n" +
            "    \"responsive_web_grok_imagine_annotation_enabled\": true,\n" +
            "    \"responsive_web_grok_community_note_auto_translation_is_enabled\": false,\n" +
            "    \"responsive_web_graphql_skip_user_profile_image_extensions_enabled\": false,\n" +
            "    \"responsive_web_graphql_timeline_navigation_enabled\": true,\n" +
            "    \"responsive_web_enhance_cards_enabled\": false\n" +
            "}"
        const val fieldTogglesJson = "{\n" +
            "    \"withArticleRichContentState\": true,\n" +
            "    \"withArticlePlainText\": false,\n" +
            "    \"withGrokAnalyze\": false,\n" +
            "    \"withDisallowedReplyControls\": false\n" +
            "}"
        /**
         * The {{tweetId}} placeholder is filled by plain string replacement. extractTweetId yields
         * only digits, so the JSON needs no escaping.
         */
        const val variablesTemplate = "{\n" +
            "    \"tweetId\": \"{{tweetId}}\",\n" +
            "    \"withCommunity\": false,\n" +
            "    \"includePromotedContent\": false,\n" +
            "    \"withVoice\": false\n" +
            "}"
        const val queryId = "qxWQxcMLiTPcavz9Qy5hwQ"
        const val operationName = "TweetResultByRestId"
        /**
         * Media type of the empty POST body sent when fetching a guest token.
         */
        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Matches a height tag such as "720p".
         */
        val videoHeightPattern = RegexHolder("\\d{3,4}p")
        /**
         * Matches a size tag such as "1280x720".
         */
        val resolutionPattern = RegexHolder("\\d{3,4}x\\d{3,4}")

        fun extractTweetId(str: String?): String? {
            if (str == null || str.isEmpty()) {
                return null
            }
            val index = str.indexOf("/status/")
            if (index >= 0) {
                val afterStatus = str.substring(index + 8)
                val pattern = Pattern.compile("[^\\d]")
                val matcher = pattern.matcher(afterStatus)
                var tweetId = afterStatus
                val hasNonDigit = matcher.find(0)
                if (hasNonDigit) {
                    val end = matcher.start()
                    tweetId = afterStatus.substring(0, end)
                }
                return tweetId
            }
            return null
        }

        /**
         * Prefers a width-by-height tag and falls back to a height tag. Example:
         * ".../vid/1280x720/a.mp4" gives raw "1280x720" and passes 720 to formatResolution.
         * ".../720p/a.m3u8" gives raw "720p" and also passes 720. With neither tag, both fields
         * are empty.
         */
        fun parseResolution(url: String): ResolutionInfo {
            val resMatcher = resolutionPattern.pattern.matcher(url)
            var raw = ""
            var resStr = ""
            val foundRes = resMatcher.find(0)
            if (foundRes) {
                raw = resMatcher.group()
                try {
                    val xIndex = raw.indexOf("x")
                    val after = raw.substring(xIndex + 1)
                    val heightInt = after.toInt()
                    resStr = ResponseUtils.formatResolution(heightInt)
                } catch (ex: Exception) {
                    // On failure the matched text becomes the resolution and the raw field is
                    // cleared.
                    resStr = raw
                    raw = ""
                }
            } else {
                val heightMatcher = videoHeightPattern.pattern.matcher(url)
                val foundHeight = heightMatcher.find(0)
                if (foundHeight) {
                    val sub = heightMatcher.group()
                    raw = sub
                    try {
                        val hStr = sub.substring(0, sub.length - 1)
                        val height = hStr.toInt()
                        resStr = ResponseUtils.formatResolution(height)
                    } catch (ex: Exception) {
                        resStr = raw
                        raw = ""
                    }
                }
            }
            return ResolutionInfo(resStr, raw)
        }

        /**
         * Reads the user name and avatar from result.core.user_results.legacy, preferring "name"
         * over "screen_name". Media comes from a card's unified_card when a card exists, otherwise
         * from the first legacy media entry. Only one media object is used, and each of its usable
         * variants becomes a DownloadItem. With no items, a quoted tweet's items are added.
         */
        fun parseTweetDetails(tweetId: String, tweetObj: JSONObject): ParseResult {
            var userName = ""
            var avatarUrl = ""
            var thumbnailUrl = ""
            var text = ""
            val items = ArrayList<DownloadItem>()
            // Without a "result" object the return has no items and empty user, text and
            // thumbnail.
            var tweetData = JsonUtils.getObject("result", tweetObj)
            if (tweetData != null) {
                var userData = JsonUtils.getObject("core", tweetData)
                if (userData != null) {
                    userData = JsonUtils.getObject("user_results", userData)
                }
                if (userData != null) {
                    val userLegacy = JsonUtils.getObject("legacy", userData)
                    if (userLegacy != null) {
                        val keys = arrayOf("name", "screen_name")
                        var name: String? = null
                        for (key in keys) {
                            val obj = userLegacy.opt(key)
                            if (obj is String) {
                                name = obj
                                break
                            }
                        }
                        userName = name ?: ""
                        val avatar = userLegacy.opt("profile_image_url_https")
                        avatarUrl = if (avatar is String) avatar else ""
                    }
                }
                var mediaInfo: JSONObject? = null
                val card = JsonUtils.getObject("card", tweetData)
                if (card != null) {
                    val bindingValues = JsonUtils.getArray("binding_values", card)
                    if (bindingValues != null) {
                        for (i in 0 until bindingValues.length()) {
                            val item = bindingValues.opt(i)
                            if (item is JSONObject) {
                                val keyName = item.opt("key")
                                if ("unified_card" == keyName) {
                                    val valueObj = item.optJSONObject("value")
                                    if (valueObj != null) {
                                        val stringValue = valueObj.optString("string_value", "")
                                        // The card payload is a JSON string with escaped quotes;
                                        // turning \" into " lets it parse.
                                        val cleanedValue = stringValue.replace("\\\"", "\"")
                                        if (cleanedValue.isNotEmpty()) {
                                            try {
                                                val cardMediaEntries = JSONObject(cleanedValue).optJSONObject("media_entities")
                                                if (cardMediaEntries != null && cardMediaEntries.length() > 0) {
                                                    // Only the media entity under the first key returned
                                                    // by the iterator is used.
                                                    val firstKey = cardMediaEntries.keys().next()
                                                    mediaInfo = cardMediaEntries.optJSONObject(firstKey)
                                                }
                                            } catch (ex: Throwable) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A tweet with a card gets empty text; its legacy full_text is not read.
                    text = ""
                } else {
                    val legacy = tweetData.optJSONObject("legacy")
                    if (legacy != null) {
                        val fullText = legacy.opt("full_text")
                        text = if (fullText is String) fullText else ""
                        try {
                            val range = legacy.optJSONArray("display_text_range")
                            if (range != null && range.length() >= 2) {
                                val start = range.optInt(0)
                                val end = range.optInt(range.length() - 1)
                                if (start >= 0 && end <= text.length) {
                                    text = text.substring(start, end)
                                }
                            }
                        } catch (ex: Throwable) {
                        }
                        // entities is used when it has a "media" key; otherwise extended_entities
                        // is used.
                        var mediaEntries = legacy.optJSONObject("entities")
                        if (mediaEntries == null || !mediaEntries.has("media")) {
                            mediaEntries = legacy.optJSONObject("extended_entities")
                        }
                        if (mediaEntries != null && mediaEntries.has("media")) {
                            val mediaArr = mediaEntries.optJSONArray("media")
                            if (mediaArr != null && mediaArr.length() > 0) {
                                mediaInfo = mediaArr.optJSONObject(0)
                            }
                        }
                    } else {
                        text = ""
                    }
                }
                if (mediaInfo != null) {
                    thumbnailUrl = mediaInfo.optString("media_url_https", "")
                    val videoInfo = JsonUtils.getObject("video_info", mediaInfo)
                    if (videoInfo != null) {
                        // The duration is truncated to whole seconds: 12500 ms gives 12.
                        val duration = videoInfo.optLong("duration_millis", 0L) / 1000L
                        val variants = JsonUtils.getArray("variants", videoInfo)
                        if (variants != null) {
                            for (i in 0 until variants.length()) {
                                val variant = variants.get(i) as JSONObject
                                val bitrate = variant.optInt("bitrate", -1)
                                val url = variant.optString("url", "")
                                val contentType = variant.optString("content_type", "")
                                LogUtils.log("TWMediaParser getMediaInfosFromTweetDetails variant: $url, $bitrate , $contentType")
                                // A variant without a bitrate (the default -1) or without a URL is
                                // skipped.
                                if (bitrate >= 0 && url.isNotEmpty()) {
                                    val resInfo = parseResolution(url)
                                    val hashed = UrlHasher.hash(url)
                                    val resolution = resInfo.resolution
                                    val rawRes = resInfo.rawResolution
                                    // The variant URL fills the video slot and the audio slot
                                    // stays empty. The tweet id passed in is attached to every
                                    // item.
                                    val item = DownloadItem(
                                        hashed,
                                        userName,
                                        avatarUrl,
                                        text,
                                        "twitter",
                                        url,
                                        "",
                                        contentType,
                                        resolution,
                                        rawRes,
                                        thumbnailUrl,
                                        duration,
                                        0L,
                                        0L,
                                        tweetId
                                    )
                                    items.add(item)
                                }
                            }
                        }
                    }
                }
                if (items.size > 1) {
                    // Sorting happens only when there is more than one item to order.
                    items.sortWith(SortComparator(11))
                }
                if (items.isEmpty()) {
                    // The quoted object is passed as the tweet object, so its own "result" child
                    // is read. Only its items are kept; the outer tweet's id, text, user and
                    // thumbnail stay. The outer tweetId is attached to those items.
                    val quoted = tweetData.optJSONObject("quoted_status_result")
                    if (quoted != null) {
                        val quotedResult = parseTweetDetails(tweetId, quoted)
                        items.addAll(quotedResult.items)
                    }
                }
            }
            return ParseResult(tweetId, thumbnailUrl, userName, avatarUrl, text, items)
        }

        /**
         * Builds the result from the show-status model. The text is trimmed by the display range,
         * the video variants come from TweetConverter, and a quoted tweet's items are used when
         * this tweet yields none.
         */
        fun parseGidTweet(tweet: TweetResponse): ParseResult {
            val tweetId = tweet.getId().toString()
            val items = ArrayList<DownloadItem>()
            var displayText = tweet.getFullText()
            val user = tweet.getUser()
            var thumbnailUrl = ""
            val userName = user?.getUserName() ?: ""
            val avatarUrl = user?.getAvatarUrl() ?: ""
            try {
                // Trims with the first and last range values, following the same rule as the
                // GraphQL text. Any failure leaves the full text.
                if (tweet.getDisplayRange().size >= 2) {
                    val start = tweet.getDisplayRange().first()
                    val end = tweet.getDisplayRange().last()
                    if (start >= 0 && end <= tweet.getFullText().length) {
                        displayText = tweet.getFullText().substring(start, end)
                    }
                }
            } catch (ex: Throwable) {
            }
            LogUtils.log("TWMediaParser tweet getGIDTweetVideo : $displayText , ${user?.getUserId()} , ${tweet.getFullText()} , ${user?.getUserName()}, ${user?.getLang()}")
            val videoMedia = TweetConverter.convert(tweet)
            if (videoMedia != null) {
                // Only variants typed as HLS or MP4 make the tweet count as video. Otherwise only
                // a quoted tweet can give the result items.
                val hasVideo = videoMedia.getPlaylist().getVariants().any { v -> v.getContentType() == "application/x-mpegURL" || v.getContentType() == "video/mp4" }
                if (hasVideo) {
                    // Converts the tweet again; the !! relies on this call returning non-null, as
                    // the first one did.
                    val videoEntity = TweetConverter.convert(tweet)!!
                    LogUtils.log("TWMediaParser getGIDTweetVideo getVideoEntity ${videoEntity.getId()} , ${videoEntity.getPlaylist().getDuration()}")
                    // Turns escaped "\/" sequences in the entity URL into plain slashes for the
                    // thumbnail.
                    thumbnailUrl = videoEntity.getUrl().replace("\\/", "/")
                    val variants = videoEntity.getPlaylist().getVariants()
                    for (v in variants) {
                        val variantUrl = v.getUrl()
                        val contentType = v.getContentType()
                        val bitrate = v.getBitrate()
                        LogUtils.log("parseURL ${videoEntity.getSource()} , $variantUrl , $contentType , $bitrate")
                        val resInfo = parseResolution(v.getUrl())
                        val rawRes = resInfo.rawResolution
                        val resolution = resInfo.resolution
                        // Keeps a variant only if a resolution was found in its URL or it is the
                        // only variant. Example: among three variants, one URL without a size tag
                        // is dropped, while a lone such variant is kept with empty resolution
                        // fields.
                        val hasRes = resolution.isNotEmpty() || rawRes.isNotEmpty() || videoEntity.getPlaylist().getVariants().size == 1
                        if (hasRes) {
                            val variantUrlStr = v.getUrl()
                            val contentTypeStr = v.getContentType() ?: ""
                            val contentTypeFinal = if (contentTypeStr.isNotEmpty()) contentTypeStr else "video/*"
                            val isAudio = contentTypeFinal.startsWith("audio")
                            val audioUrl = if (isAudio) variantUrlStr else ""
                            val videoUrl = if (isAudio) "" else variantUrlStr
                            val hashed = UrlHasher.hash(variantUrlStr)
                            val duration = videoEntity.getPlaylist().getDuration()
                            val item = DownloadItem(
                                hashed,
                                userName,
                                avatarUrl,
                                displayText,
                                "twitter",
                                videoUrl,
                                audioUrl,
                                contentTypeFinal,
                                resolution,
                                rawRes,
                                thumbnailUrl,
                                duration,
                                0L,
                                0L,
                                tweetId
                            )
                            items.add(item)
                        }
                    }
                    if (items.size > 1) {
                        items.sortWith(SortComparator(10))
                    }
                }
            }
            // A quoted tweet is used only when this tweet yields no items: it has no video, or
            // none of its variants passed the resolution filter.
            if (items.isEmpty()) {
                val quoted = tweet.getQuoted()
                if (quoted != null) {
                    // Unlike parseTweetDetails, the quoted tweet's items carry the quoted tweet's
                    // own id, because parseGidTweet reads the id from the tweet it is given.
                    val quotedParse = parseGidTweet(quoted)
                    items.addAll(quotedParse.items)
                }
            }
            // The thumbnail stays empty when no variant counts as video, even if quoted items were
            // added.
            return ParseResult(tweetId, thumbnailUrl, userName, avatarUrl, displayText, items)
        }
    }
}
