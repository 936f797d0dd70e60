/*
 * Lets one thread cancel another's work. stop sets the flag, opens the latch so any sleep returns
 * early, and disconnects every tracked connection. Workers call check or sleep between steps. The
 * latch counts down only once, so a Stop cannot be reused.
 */
package `fun`.elvodor.android.downloads

import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Pausa real: stop() despierta las esperas y corta las conexiones abiertas.
class Stop {
    @Volatile var stopped = false
        private set
    private val latch = CountDownLatch(1)
    private val open = Collections.synchronizedSet(mutableSetOf<HttpURLConnection>())

    fun stop() {
        stopped = true
        latch.countDown()
        // The set is copied under its own lock, and the disconnects run outside that lock.
        synchronized(open) { open.toList() }.forEach { try { it.disconnect() } catch (_: Exception) {} }
    }

    @Throws(Stopped::class)
    fun check() { if (stopped) throw Stopped() }

    @Throws(Stopped::class, InterruptedException::class)
    fun sleep(ms: Long) {
        check()
        // await returns true only when the latch opened, meaning stop() was called during the
        // wait.
        if (ms > 0 && latch.await(ms, TimeUnit.MILLISECONDS)) throw Stopped()
    }

    internal fun track(c: HttpURLConnection) {
        open.add(c)
        if (stopped) c.disconnect() // por si stop() corrio entre tanto
    }

    internal fun release(c: HttpURLConnection) {
        open.remove(c)
    }
}
