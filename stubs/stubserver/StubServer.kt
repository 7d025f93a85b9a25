// Stand-in: one small server on this machine for the services that the app's clients call:
// the Instagram oEmbed API, the content API, the comments API and the crash report upload.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONObject

object StubServer {
    /** The bodies posted to instruments, in order. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var server: HttpServer? = null

    /** Serves on the host and port of baseUrl, from the data folder (articles/<id>.json, comments.json). */
    @JvmStatic
    @Synchronized
    fun start(baseUrl: String, dataDir: File) {
        if (server != null) return
        val url = URI(baseUrl)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/") { exchange -> exchange.use { respond(it, dataDir) } }
            start()
        }
    }

    private fun respond(exchange: HttpExchange, dataDir: File) {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val (status, body) = when {
            path == "instagram_oembed" -> instagramEmbed(query["url"], query["access_token"].orEmpty())
            path.startsWith("articles/") -> File(dataDir, "$path.json").let { if (it.isFile) 200 to it.readText() else 404 to "{}" }
            path == "comments/counts" -> 200 to commentCounts(File(dataDir, "comments.json"), query["ids"].orEmpty())
            path == "instruments" -> {
                received += exchange.requestBody.reader().readText()
                200 to """{"success": true}"""
            }
            else -> 404 to "{}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // The token must be "<app id>|<client token>".
    private fun instagramEmbed(url: String?, accessToken: String): Pair<Int, String> =
        if (url == null || !Regex("[^|]+\\|[^|]+").matches(accessToken)) {
            // Only the token's form is checked, whereas the real Graph API also verifies that the
            // app id and client token belong together.
            400 to """{"error": "invalid request"}"""
        } else {
            // Only html is returned; the real oEmbed response also carries fields such as version,
            // type and width.
            200 to JSONObject().put("html", "<blockquote class=\"instagram-media\" data-instgrm-permalink=\"$url\"></blockquote>").toString()
        }

    private fun commentCounts(file: File, ids: String): String {
        val all = JSONObject(file.readText())
        val counts = JSONObject()
        ids.split(',').filter { all.has(it) }.forEach { counts.put(it, all.getInt(it)) }
        return counts.toString()
    }
}
