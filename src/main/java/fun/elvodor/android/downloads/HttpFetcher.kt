/*
 * Fetches text bodies and files over HTTP for download sources, walking redirects by hand so that
 * every hop is checked against the source's allowed addresses. Each source has its own cookie jar,
 * kept in a map shared by all fetches and guarded by synchronizing on that map. The private open
 * method sends the request, records cookies, follows each redirect and hands a 2xx connection to
 * text or file. Those two methods read the body and then release and disconnect the connection.
 * Each connection is registered with the Stop for the whole time it is open.
 */
package `fun`.elvodor.android.downloads

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class HttpFetcher(
    private val userAgent: () -> String?,
    private val stall: Int = 45_000,
    private val extra: List<String> = emptyList(),
) : Fetcher {
    // Per-source cookie jars, shared across all fetches made for one source.
    private val jars = mutableMapOf<String, CookieManager>()

    private fun jar(source: String): CookieManager =
        synchronized(jars) { jars.getOrPut(source) { CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER) } }

    /**
     * Counts redirects, not requests. Because hops is incremented before the compare, "elvodor2"
     * may follow 4 redirects and throws BadAddress on the fifth, while other sources get 20.
     */
    private fun maxHops(source: String): Int = if (source == "elvodor2") 4 else 20

    private fun open(url: String, source: String, stop: Stop): Pair<HttpURLConnection, String> {
        var current = url
        var hops = 0
        while (true) {
            stop.check()
            if (!Address.allowedFor(source, current, extra)) throw BadAddress()
            val connection = (URL(current).openConnection() as HttpURLConnection).apply {
                // Redirects are followed manually, one checked hop at a time.
                instanceFollowRedirects = false
                // HttpURLConnection takes milliseconds, so the default of 45_000 allows 45 seconds
                // both to connect and between reads.
                connectTimeout = stall
                readTimeout = stall
                useCaches = false
                userAgent()?.let { setRequestProperty("User-Agent", it) }
                // Cookies the origin set on an earlier request travel on this one.
                val manager = jar(source)
                // CookieManager returns its matching cookies under the "Cookie" key. Empty entries
                // are dropped so that no blank pair is joined into the header.
                val cookies = manager.get(URI(current), emptyMap())["Cookie"]
                    ?.filter { it.isNotEmpty() }
                if (!cookies.isNullOrEmpty()) {
                    setRequestProperty("Cookie", cookies.joinToString("; "))
                }
            }
            // From here until release, the Stop can reach this connection, so a cancel can break a
            // blocked read.
            stop.track(connection)
            val code = try {
                connection.responseCode
            } catch (e: IOException) {
                stop.release(connection)
                connection.disconnect()
                stop.check() // prefer "stopped" when our own cancel caused the throw
                throw e
            }
            // Capture Set-Cookie from every hop, redirects included.
            try {
                val fields = connection.headerFields
                    .mapNotNull { (k, v) -> if (k != null) k to v else null }.toMap()
                jar(source).put(URI(current), fields)
            } catch (e: Exception) {
                // Cookie capture is best-effort; never fail the transfer for it.
            }
            if (code in 300..399) {
                val location = connection.getHeaderField("Location")
                stop.release(connection)
                connection.disconnect()
                if (location.isNullOrEmpty()) throw HttpError(code)
                if (++hops > maxHops(source)) throw BadAddress()
                // The Location value, which may be relative, is combined with the URL of the hop
                // that returned it. The next loop pass checks the result against the allowed
                // addresses again.
                current = Hls.absolute(location, current)
                continue
            }
            if (code !in 200..299) {
                stop.release(connection)
                connection.disconnect()
                throw HttpError(code)
            }
            // The caller now owns the open connection and must release and disconnect it, as text
            // and file do in their finally blocks.
            return connection to current
        }
    }

    override fun text(url: String, source: String, stop: Stop): Pair<String, String> {
        val (connection, final) = open(url, source, stop)
        try {
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            val body = connection.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
            return body to final
        } catch (e: IOException) {
            stop.check()
            throw e
        } finally {
            stop.release(connection)
            connection.disconnect()
        }
    }

    override fun file(url: String, source: String, stop: Stop, to: File): Long {
        val connection = open(url, source, stop).first
        try {
            var total = 0L
            connection.inputStream.use { input ->
                FileOutputStream(to).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                        // Cancellation is checked after each chunk of up to 64 KiB is written, so
                        // a stop ends the copy within one more read.
                        if (stop.stopped) throw Stopped()
                    }
                }
            }
            return total
        } catch (e: IOException) {
            // If the stop caused the IOException, check throws first, so callers see a stop
            // instead of a network error.
            stop.check()
            throw e
        } finally {
            stop.release(connection)
            connection.disconnect()
        }
    }
}
