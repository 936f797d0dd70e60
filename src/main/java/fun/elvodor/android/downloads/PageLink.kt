/*
 * Sends an Ask to the page through the send callback and blocks until answered delivers the reply
 * with the same id, for at most 35 seconds. Each call takes a fresh id from seq and parks a future
 * under it in asks. The finally block removes that entry, so a reply that comes after resolve has
 * returned is ignored. If send is unset or returns false, resolve returns null at once.
 */
package `fun`.elvodor.android.downloads

import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

// Pasa la Ask a la pagina por el wire; resolve bloquea hasta la respuesta (max. 35 s).
class PageLink {
    @Volatile var send: ((Int, JSONObject) -> Boolean)? = null
    private val asks = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    private val seq = AtomicInteger()

    @Throws(Stopped::class, InterruptedException::class, ExecutionException::class, JSONException::class)
    fun resolve(ask: Ask, stop: Stop): Got? {
        val s = send ?: return null
        val id = seq.incrementAndGet()
        val cf = CompletableFuture<JSONObject>()
        asks[id] = cf
        try {
            if (!s(id, ask.json())) return null
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(35)
            while (System.nanoTime() < deadline) {
                stop.check()
                // Waiting in 500 ms slices lets stop.check() run between waits, so a stop ends the
                // wait within about half a second by throwing Stopped.
                try { return Answers.fromPage(ask, cf.get(500, TimeUnit.MILLISECONDS), System.currentTimeMillis()) }
                catch (_: TimeoutException) {}
            }
            return null
        } finally {
            asks.remove(id)
        }
    }

    /**
     * Ids with no pending entry are ignored. A second answer for the same id does not replace the
     * first, because a future completes only once.
     */
    fun answered(id: Int, answer: JSONObject) { asks[id]?.complete(answer) }
}
