/*
 * Sends a string body as a UTF-8 POST and turns the outcome into an Answer, where any received
 * status with its body becomes Reply and a failure to open, connect or read becomes Failed. Caller
 * headers are set first, then the lazily fetched user agent.
 */
package `fun`.elvodor.android

import android.content.Context
import android.webkit.WebSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * A plain `HttpURLConnection` POST transport. Redirects are not followed;
 * timeouts and I/O failures become [Answer.Failed].
 */
class HttpTransport(
    private val context: Context,
    private val timeoutMs: Int = 12_000,
) : Transport {
    /** The WebView's default user agent, looked up once; null if unavailable. */
    private val userAgent: String? by lazy {
        // The lookup can throw, and a failure only means this code sets no User-Agent.
        try {
            WebSettings.getDefaultUserAgent(context)
        } catch (_: Exception) {
            null
        }
    }

    override fun post(
        url: String,
        body: String,
        headers: Map<String, String>,
    ): Answer {
        val conn =
            try {
                URL(url).openConnection() as HttpURLConnection
            } catch (_: Exception) {
                return Answer.Failed("offline")
            }
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // A 3xx comes back as a Reply with its own status.
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            // Set after the caller's headers, so it replaces any User-Agent they passed.
            userAgent?.let { conn.setRequestProperty("User-Agent", it) }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // For 400 and up the error stream may be null, leaving the body null.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            Answer.Reply(code, text)
        } catch (_: SocketTimeoutException) {
            Answer.Failed("timeout")
        } catch (_: IOException) {
            Answer.Failed("offline")
        } finally {
            conn.disconnect()
        }
    }
}
