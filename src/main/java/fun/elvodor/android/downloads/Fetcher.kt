package `fun`.elvodor.android.downloads

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

/**
 * Both methods declare the same exceptions, so callers handle bad addresses, HTTP errors and stops
 * the same way for either.
 */
interface Fetcher {
    // Загрузка по адресу url в файл to.
    @Throws(BadAddress::class, HttpError::class, Stopped::class, IOException::class, URISyntaxException::class)
    fun file(url: String, source: String, stop: Stop, to: File): Long

    // Текстовый ответ по адресу url.
    @Throws(BadAddress::class, HttpError::class, Stopped::class, IOException::class, URISyntaxException::class)
    fun text(url: String, source: String, stop: Stop): Pair<String, String>
}
