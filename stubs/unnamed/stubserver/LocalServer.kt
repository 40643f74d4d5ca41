// Stand-in for the servers the app talks to, which can't be reached here: Twitter's API (guest
// token, GraphQL TweetResultByRestId, v1.1 statuses/show) and the media hosts, answered from a data folder.
package unnamed.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Serves dataDir on 127.0.0.1: tweets/<id>.json answers TweetResultByRestId for tweet <id>,
 * show/<id>.json the v1.1 show; any other path is the file at that path, with Range. Only the
 * latest guest token is valid: a tweet request with another gets error 239, an unknown tweet 404.
 */
class LocalServer(private val dataDir: File) {
    /** "METHOD path" of each request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    private var server: HttpServer? = null
    private var issued = 0

    @Volatile
    private var guestToken = ""

    /** Starts on the port (0: any free one) and returns it. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { Thread(it, "local-server").apply { isDaemon = true } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            requests.add("${ex.requestMethod} $path")
            when {
                path == "/1.1/guest/activate.json" -> {
                    guestToken = "guest-${++issued}"
                    json(ex, 200, """{"guest_token":"$guestToken"}""")
                }
                path.endsWith("/TweetResultByRestId") -> {
                    val query = URLDecoder.decode(ex.requestURI.rawQuery ?: "", "UTF-8")
                    tweet(ex, Regex("\"tweetId\"\\D*(\\d+)").find(query)?.groupValues?.get(1) ?: "", "tweets")
                }
                path.startsWith("/1.1/statuses/show/") -> tweet(ex, path.substringAfterLast('/').removeSuffix(".json"), "show")
                else -> file(ex, File(dataDir, path))
            }
        } catch (e: Exception) {
            json(ex, 500, """{"error":"${e.javaClass.simpleName}"}""")
        } finally {
            ex.close()
        }
    }

    private fun tweet(ex: HttpExchange, id: String, folder: String) {
        val f = File(dataDir, "$folder/$id.json")
        when {
            guestToken.isEmpty() || ex.requestHeaders.getFirst("x-guest-token") != guestToken ->
                json(ex, 403, """{"errors":[{"code":239,"message":"Bad guest token."}]}""")
            !f.isFile -> json(ex, 404, """{"errors":[{"code":144,"message":"No status found with that ID."}]}""")
            else -> json(ex, 200, f.readText())
        }
    }

    private fun json(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile || !f.canonicalPath.startsWith(dataDir.canonicalPath)) {
            json(ex, 404, """{"error":"not found"}""")
            return
        }
        val total = f.length()
        // Only the first range of a "bytes=" header is honored. A request for several ranges gets
        // that one alone, not the multipart/byteranges answer HTTP provides for.
        val range = Regex("bytes=(\\d*)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        var start = 0L
        var end = total - 1
        if (range != null) {
            val (from, to) = range.destructured
            if (from.isEmpty()) {
                start = maxOf(0L, total - (to.toLongOrNull() ?: 0L))
            } else {
                start = from.toLong()
                end = minOf(end, to.toLongOrNull() ?: end)
            }
            if (start >= total || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$total")
                ex.sendResponseHeaders(416, -1)
                return
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        }
        val length = end - start + 1
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
        val head = ex.requestMethod == "HEAD"
        if (head) {
            ex.responseHeaders.set("Content-Length", length.toString())
        }
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (head || length == 0L) -1 else length)
        if (head) {
            return
        }
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }

    companion object {
        /** Starts a server on dataDir and points the app's HTTP client at it (downloader.http.redirect). */
        @JvmStatic
        fun startForApp(dataDir: File): LocalServer {
            val server = LocalServer(dataDir)
            System.setProperty("downloader.http.redirect", "http://127.0.0.1:${server.start()}")
            return server
        }
    }
}
