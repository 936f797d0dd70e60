/*
 * Builds Engine directly on temporary folders, with a fake CDN fetcher, a resolver, a fixed
 * environment and short Tune values, so that retries and failures happen quickly. Each test queues
 * episodes and polls the snapshot until an item reaches the state it expects. The folders outlive
 * an engine, so a second engine built on them shows what was persisted. Every engine made is
 * closed after the test.
 */
package `fun`.elvodor.android.downloads

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val made = mutableListOf<Engine>()

    @After
    fun close() = made.forEach { it.close() }

    /**
     * Always resolves to one 720 link with no marks.
     */
    private val links = Resolver { _, _ -> Got.Kodik(mapOf("720" to "https://cdn.example.org/master.m3u8"), listOf(720), Marks.of(null)) }

    // A master with one 720p variant of three segments; each file holds its own address.
    private class Cdn(val fail: Int? = null) : Fetcher {
        val files = CopyOnWriteArrayList<String>()
        override fun text(url: String, source: String, stop: Stop) = (
            if (url.endsWith("master.m3u8")) "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720\nv/720.m3u8\n"
            else "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXTINF:4.5,\nc.ts\n"
            ) to url
        /**
         * When fail is set, every file throws HttpError with that status. Otherwise the file's
         * content is its own URL, so a test can tell which address filled it.
         */
        override fun file(url: String, source: String, stop: Stop, to: File): Long {
            fail?.let { throw HttpError(it) }
            files += url; to.writeText(url); return to.length()
        }
    }

    /**
     * Blocks with the same rule whatever the Wi-Fi flags, and reports the same free space for any
     * folder.
     */
    private class Env(val free: Long? = null, val rule: String? = null) : Engine.Env {
        override fun blocked(wifiOnly: Boolean, mobileOnce: Boolean) = rule
        override fun freeSpace(dir: File) = free
    }

    private fun engine(
        fetcher: Fetcher = Cdn(), resolver: Resolver = links, env: Env = Env(),
        tune: Engine.Tune = Engine.Tune(kodikAgain = 1, retryEvery = 10, busyBackoff = listOf(10, 10), maxStale = 2),
    ) = Engine(File(tmp.root, "dl"), File(tmp.root, "meta"), fetcher, resolver, env, tune).also { made += it; it.start() }

    private fun Engine.item(i: Int = 0) = snapshot().getJSONArray("items").getJSONObject(i)
    private fun dir(e: String) = Engine.episodeDir(1001, VOICE, e)

    @Test
    fun busyAnswersBackOffThenFail() {
        val asks = AtomicInteger()
        // This resolver refuses every ask as rate_limited. The item ends in error after three asks
        // in all, with busyBackoff listing two waits.
        val e = engine(resolver = { _, _ -> asks.incrementAndGet(); Got.Refused("rate_limited") })
        e.enqueue(kodik("e1"))
        until { e.item().getString("state") == "error" }
        assertEquals("rate_limited", e.item().getString("error"))
        assertEquals(3, asks.get())
    }

    @Test
    fun linksThatKeepDyingEndTheStream() {
        // Every segment answers 403, so the job ends with "stream_died".
        val e = engine(fetcher = Cdn(fail = 403))
        e.enqueue(kodik("e1"))
        until { e.item().getString("state") == "error" }
        assertEquals("stream_died", e.item().getString("error"))
    }

    @Test
    fun filesOfAnotherRenditionAreFetchedAgain() {
        // Both e1 and e2 keep a saved first segment. e1's partial.json matches the resolved 720
        // rendition, but e2's says 480, which does not match.
        for ((e, shape) in listOf("e1" to """{"quality":720,"total":3}""", "e2" to """{"quality":480,"total":3}""")) {
            val d = File(tmp.root, "dl/${dir(e)}").apply { mkdirs() }
            File(d, "partial.json").writeText(shape)
            File(d, "seg-00001.ts").writeText("kept")
        }
        val cdn = Cdn()
        val e = engine(fetcher = cdn)
        e.enqueue(kodik("e1", "e2"))
        until { e.item(1).getString("state") == "done" }
        assertEquals("kept", e.served("${dir("e1")}/seg-00001.ts")!!.readText())
        assertEquals("https://cdn.example.org/v/a.ts", e.served("${dir("e2")}/seg-00001.ts")!!.readText())
        // e1 fetches only segments 2 and 3, while e2 fetches all three again: 2 + 3 = 5 files.
        assertEquals(5, cdn.files.size)
    }

    @Test
    fun lowSpacePausesEverything() {
        // One free byte with the default Tune leaves the item waiting on "space" and the whole
        // engine paused.
        val e = engine(env = Env(free = 1), tune = Engine.Tune())
        e.enqueue(kodik("e1"))
        until { e.item().optString("waiting") == "space" }
        assertTrue(e.snapshot().getBoolean("paused"))
    }

    @Test
    fun restartRestoresTheQueue() {
        // The resolver sleeps on its stop for a minute, so e1 stays active while the engine is cut
        // off.
        val first = engine(resolver = { _, stop -> stop.sleep(60_000); null })
        first.enqueue(kodik("e1", "e2"))
        until { first.item().getString("state") == "active" }
        first.pause(listOf(Engine.jobId(1001, VOICE, "e2")))
        first.setSettings(JSONObject().put("quality", 480))
        // The process dies with e1 running; the next start reads the same folders.
        val next = engine(env = Env(rule = "wifi"))
        // The running e1 comes back queued, waiting on wifi. e2's pause, the 480 quality and the
        // title from the request are all restored.
        assertEquals("queued wifi", next.item(0).let { "${it.getString("state")} ${it.getString("waiting")}" })
        assertEquals("paused", next.item(1).getString("state"))
        assertEquals(480, next.settings().getInt("quality"))
        assertEquals("Небесная гавань", next.titles().getJSONObject(0).getJSONObject("title").getString("title"))
    }

    // The address guard reads IP-shaped hosts as a resolver does: the last part fills the rest.
    @Test
    fun ipv4LiteralsGiveTheirBytes() = assertArrayEquals(intArrayOf(127, 0, 0, 1), Address.ipv4("0x7f.0x1"))
}
