package `fun`.elvodor.android.downloads

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream

// Отдаёт WebView файлы загрузок по адресам с префиксом PREFIX, с поддержкой заголовка Range.
object DownloadsServer {
    const val PREFIX = "/~dl/"

    private val TYPES = mapOf(
        "m3u8" to "application/vnd.apple.mpegurl",
        "ts" to "video/mp2t",
        "m4s" to "video/iso.segment",
        "mp4" to "video/mp4",
        "aac" to "audio/aac",
        "m4a" to "audio/mp4",
        "bin" to "application/octet-stream",
        "jpg" to "image/jpeg"
    )

    /**
     * Takes the lower-cased text after the last dot, and a name with no dot or an unknown
     * extension gets application/octet-stream.
     */
    fun typeOf(name: String): String =
        TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    // Отрезок байтов по заголовку Range, считая длиной длину файла. null — если
    // заголовка нет или он не разбирается: тогда целиком. Пустой отрезок — если
    // диапазон не выполнить.
    fun range(header: String?, length: Long): LongRange? {
        if (header == null) return null
        val m = Regex("^\\s*bytes\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)\\s*$").find(header) ?: return null
        val rawFrom = m.groupValues[1]
        val rawTo = m.groupValues[2]
        // A bare bytes=- names neither end, so it is treated as unparseable and the whole file is
        // sent.
        if (rawFrom.isEmpty() && rawTo.isEmpty()) return null
        // Suffix form asks for the last N bytes, so bytes=-500 on a 1000-byte file gives 500..999,
        // an N above the length starts at 0, and digits too long for a Long give null.
        if (rawFrom.isEmpty()) {
            val last = rawTo.toLongOrNull() ?: return null
            if (last <= 0) return LongRange.EMPTY
            return (length - last).coerceAtLeast(0)..length - 1
        }
        val from = rawFrom.toLongOrNull() ?: return null
        if (from >= length) return LongRange.EMPTY
        // An end beyond the file is clipped, so bytes=900-5000 on a 1000-byte file gives 900..999.
        val to = if (rawTo.isEmpty()) length - 1 else rawTo.toLongOrNull()?.coerceAtMost(length - 1) ?: return null
        if (to < from) return LongRange.EMPTY
        return from..to
    }

    fun serve(engine: Engine, request: WebResourceRequest): WebResourceResponse {
        val base = mutableMapOf("Cache-Control" to "no-store", "Accept-Ranges" to "bytes")

        if (request.method != "GET") {
            return WebResourceResponse("text/plain", "utf-8", 405, "Method Not Allowed", base, empty())
        }

        val path = request.url.path ?: ""
        val name = path.removePrefix(PREFIX)
        val file = engine.served(name)
            ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", base, empty())

        // Header keys may arrive in any case, so Range is looked up case-insensitively.
        val range = request.requestHeaders.entries.firstOrNull {
            it.key.equals("Range", ignoreCase = true)
        }?.value

        return answer(file, range, base)
    }

    private fun answer(file: java.io.File, rangeHeader: String?, headers: MutableMap<String, String>): WebResourceResponse {
        val type = typeOf(file.name)
        val length = file.length()
        val range = range(rangeHeader, length)

        // Без диапазона целиком: 200 с Content-Length.
        if (range == null) {
            headers["Content-Length"] = length.toString()
            return WebResourceResponse(type, null, 200, "OK", headers, file.inputStream())
        }

        if (range.isEmpty()) {
            headers["Content-Range"] = "bytes */$length"
            return WebResourceResponse(type, null, 416, "Range Not Satisfiable", headers, empty())
        }

        val input = file.inputStream()
        var skipped = 0L
        // skip can move fewer bytes than asked, so it repeats until the start is reached or a step
        // makes no progress.
        while (skipped < range.first) {
            val step = input.skip(range.first - skipped)
            if (step <= 0) break
            skipped += step
        }
        val chunk = range.last - range.first + 1

        headers["Content-Range"] = "bytes ${range.first}-${range.last}/$length"
        headers["Content-Length"] = chunk.toString()
        return WebResourceResponse(type, null, 206, "Partial Content", headers, Bounded(input, chunk))
    }

    private fun empty() = ByteArrayInputStream(ByteArray(0))

    // Поток, который не отдаёт больше chunk байтов: файл длиннее диапазона.
    private class Bounded(input: java.io.InputStream, private var left: Long) :
        FilterInputStream(input) {
        override fun read(): Int {
            if (left <= 0) return -1
            val byte = super.read()
            if (byte >= 0) left--
            return byte
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // Never reads more than is left, so the body stops at the range's last byte.
            val n = super.read(b, off, len.toLong().coerceAtMost(left).toInt())
            if (n > 0) left -= n
            return n
        }
    }
}
