/*
 * Performs one HTTPS GET with 15-second connect and read timeouts and no redirect following, and
 * turns the outcome into an Answer. Any status code comes back as Answer.Reply, with the body read
 * from the error stream for codes 400 and above. A non-https URL, a connection error or a body
 * over the size cap becomes Failed("offline"), and a socket timeout becomes Failed("timeout").
 */
package `fun`.elvodor.android.notices

import android.content.Context
import android.webkit.WebSettings
import `fun`.elvodor.android.Answer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/// Самый обычный GET без cookie-jar и сессий.
internal class HttpGet(private val c: Context) : Getter {

    /**
     * Resolved once, on first use; if WebView cannot supply it, the value is null and no
     * User-Agent header is set.
     */
    private val userAgent: String? by lazy {
        try {
            WebSettings.getDefaultUserAgent(c)
        } catch (_: Exception) {
            null
        }
    }

    override fun get(url: String, headers: Map<String, String>): Answer {
        if (!url.startsWith("https://")) return Answer.Failed("offline")
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return Answer.Failed("offline")
        }
        return try {
            conn.apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                // Redirects are not followed, so a 3xx response comes back as a Reply with its own
                // code and body.
                instanceFollowRedirects = false
                for ((k, v) in headers) setRequestProperty(k, v)
                // Set after the caller's headers, so it replaces any User-Agent passed in headers.
                userAgent?.let { setRequestProperty("User-Agent", it) }
            }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            var body: String? = null
            if (stream != null) {
                val large = stream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(32 * 1024)
                    var total = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                        // The cap is 4 MiB (4,194,304 bytes) and is checked after each read of up
                        // to 32 KiB, so a larger body is dropped as soon as the running total
                        // passes it.
                        if (total > MAX_BYTES) return@use true
                    }
                    // Always decoded as UTF-8, whatever charset the response declares.
                    body = out.toString("UTF-8")
                    false
                }
                if (large) return Answer.Failed("offline")
            }
            Answer.Reply(code, body)
        } catch (_: SocketTimeoutException) {
            Answer.Failed("timeout")
        } catch (_: IOException) {
            Answer.Failed("offline")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val MAX_BYTES = 4 * 1024 * 1024
    }
}
