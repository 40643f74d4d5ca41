package unnamed

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.security.MessageDigest

/** The app's one HTTP client. With -Ddownloader.http.redirect=http://host:port every request goes there instead. */
object ClientFactory {
    @JvmStatic
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val target = System.getProperty("downloader.http.redirect")
            if (target.isNullOrEmpty()) {
                chain.proceed(request)
            } else {
                // Path and query are kept; the site's host travels in X-Original-Host.
                val base = target.toHttpUrl()
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url.host).build())
            }
        }.build()
    }
}

object ResponseUtils {
    /** A video height as a quality label: 720 gives "720p". */
    @JvmStatic
    fun formatResolution(height: Int): String = "${height}p"
}

object UrlHasher {
    /** The MD5 of the URL in hex: the key of the item it gives. */
    @JvmStatic
    fun hash(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
