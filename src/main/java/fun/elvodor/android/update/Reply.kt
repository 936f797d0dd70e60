package `fun`.elvodor.android.update

import java.io.Closeable
import java.io.InputStream

/** То, что вернул шов. [body] — поток тела; [Reply.close] закрывает его. */
class Reply(val status: Int, val length: Long, val body: InputStream) : Closeable {
    /**
     * Closing the reply closes body. With HttpNet that also disconnects.
     */
    override fun close() = body.close()
}
