/*
 * Fetches URLs under Feeds.BASE and returns a Reply whose body, once closed, also disconnects the
 * connection. Any failure gives null instead of a Reply.
 */
package `fun`.elvodor.android.update

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Сеть через HttpURLConnection. Ходит только по адресам под [Feeds.BASE]
 * и только по HTTPS.
 */
class HttpNet(
    private val connectMs: Int = 12_000,
    private val readMs: Int = 30_000,
) : Net {

    override fun get(url: String, from: Long): Reply? {
        // Feeds.BASE begins with https, so this prefix test only lets HTTPS URLs under the update
        // folder through.
        if (!url.startsWith(Feeds.BASE)) return null
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return null
        }
        try {
            // Без cache и без gzip: размер и хэш считаются по тем самым байтам.
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("Accept-Encoding", "identity")
            // For example, from = 1000 sends "bytes=1000-". The server may still answer 200 with
            // the full body, so the caller must check Reply.status.
            if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
            // Reading responseCode sends the request and follows any redirects. conn.url may now
            // differ from url, so the HTTPS check has to come after this line.
            val code = conn.responseCode
            if (conn.url.protocol != "https") {
                conn.disconnect()
                return null
            }
            // errorStream can be null. The empty stream ensures a Reply always has a body to
            // close.
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?: ByteArrayInputStream("".toByteArray(Charsets.UTF_8))
            return Reply(code, conn.contentLengthLong, ClosingStream(body, conn))
        } catch (e: IOException) {
            conn.disconnect()
            return null
        }
    }

    /** Отдаёт поток и при закрытии рвёт соединение. */
    private class ClosingStream(
        private val inner: InputStream,
        private val conn: HttpURLConnection,
    ) : FilterInputStream(inner) {
        override fun close() {
            try {
                // The finally block still disconnects if closing the inner stream throws.
                inner.close()
            } finally {
                conn.disconnect()
            }
        }
    }
}
