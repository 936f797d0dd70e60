/*
 * Exercises the ElvodorDownloads plugin through a fresh MainActivity bridge per open call. The
 * first test runs a whole episode: the engine asks the page to resolve links, the page answers
 * through "resolved", and segments come from the stub. ElvodorWebViewClient then serves the saved
 * files under /~dl/, with range support. A second bridge with no resolve listener makes the engine
 * resolve through the API, using the session the page stored. The other tests cover the queue
 * calls, settings, sign-out, the open-path extra and the notification permission state.
 */
package `fun`.elvodor.android.downloads

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.getcapacitor.Bridge
import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.HttpTransport
import `fun`.elvodor.android.MainActivity
import `fun`.elvodor.android.Sessions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DownloadsPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() = freshDownloads()

    /**
     * Sets an unmetered network, with or without internet, and builds a new activity. Each call
     * gives a separate bridge with no listeners.
     */
    private fun open(internet: Boolean = true, intent: Intent? = null): Bridge {
        network(internet, metered = false)
        return Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup().get().bridge!!
    }

    private fun items(b: Bridge) = b.ask("snapshot").getJSONArray("items")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The engine's job id for one episode of title 1001 in the shared test voice.
     */
    private fun id(e: String) = Engine.jobId(1001, VOICE, e)

    private fun episode(b: Bridge) =
        b.ask("episode", JSONObject().put("animeId", 1001).put("voiceKey", VOICE).put("episodeId", "e1")).getJSONObject("episode")

    // The page answers `resolve` with the links the stub's POST /kodik/resolve gives; the engine
    // fetches them from the stub and the WebView plays the episode from /~dl/. With no page
    // listening the API resolves it, with the session the page handed over.
    @Test
    fun kodikEpisodeIsResolvedFetchedAndPlayed() {
        val b = open()
        val changes = CopyOnWriteArrayList<JSONObject>()
        // Each change event's first item is recorded. The list tolerates events being added while
        // until reads it.
        b.addListener("ElvodorDownloads", "change") { changes += it.getJSONArray("items").getJSONObject(0) }
        // Plays the page: it answers each resolve request by calling "resolved" with the same id.
        // The 720 link is built from the episode's ordinal.
        b.addListener("ElvodorDownloads", "resolve") { e ->
            val master = "https://cdn.kodik.example/kodik/1001/0/${e.getJSONObject("request").getInt("ordinal")}/720/master.m3u8"
            // The ending's end (3) comes before its start (9). The segments read back below keep
            // only the opening.
            val marks = JSONObject().put("opening", JSONObject().put("start", 1).put("end", 5))
                .put("ending", JSONObject().put("start", 9).put("end", 3))
            val answer = JSONObject().put("ok", true).put("qualities", JSONArray().put(720))
                .put("links", JSONObject().put("720", master)).put("segments", marks)
            val reply = JSONObject().put("id", e.getInt("id")).put("answer", answer)
            b.call("ElvodorDownloads", "resolved", reply.toString()) { _, _ -> }
        }
        b.ask("context", JSONObject().put("base", Sessions.API).put("deviceId", "dev-1"))
        assertEquals(1, b.ask("enqueue", JSONObject().put("request", kodik("e1"))).getInt("added"))
        until { changes.any { it.getString("state") == "done" } }
        // The last change reports all four segments of the stub's stream as done.
        assertEquals("4/4", changes.last().let { "${it.getInt("done")}/${it.getInt("total")}" })
        val dir = Engine.episodeDir(1001, VOICE, "e1")
        val ep = episode(b)
        assertEquals("/~dl/$dir/index.m3u8", ep.getString("playlist"))
        assertEquals("""{"opening":{"start":1,"end":5}}""", ep.getJSONObject("segments").toString())

        val client = ElvodorWebViewClient(b)
        fun get(path: String, range: String? = null) = client.shouldInterceptRequest(b.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: emptyMap()
        })
        // The served playlist ends with the fourth segment followed by ENDLIST.
        assertTrue(get("/~dl/$dir/index.m3u8")!!.data.reader().readText().contains("\nseg-00004.ts\n#EXT-X-ENDLIST"))
        // Bytes 0–3 of a 752-byte segment give 206 with Content-Range "bytes 0-3/752", and the
        // first byte read is 0x47.
        val part = get("/~dl/$dir/seg-00001.ts", "bytes=0-3")!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 0-3/752", part.responseHeaders["Content-Range"])
        assertEquals(0x47, part.data.read())
        // A range that starts at 752, the file's length, gives 416. A segment past the fourth
        // gives 404.
        assertEquals(416, get("/~dl/$dir/seg-00001.ts", "bytes=752-")!!.statusCode)
        assertEquals(404, get("/~dl/$dir/seg-00005.ts")!!.statusCode)
        // A path outside /~dl/ gives null, which leaves the request to the WebView's normal
        // loading.
        assertNull(get("/library/downloads"))

        val api = open()
        val login = HttpTransport(app).post("https://localhost/_stub/login", """{"user":"42"}""", emptyMap())
        api.ask("set", JSONObject().put("value", (login as Answer.Reply).body), plugin = "ElvodorSession")
        // Clears the finished e1 job before queuing the same episode again on this bridge.
        api.ask("remove", JSONObject().put("ids", JSONArray().put(id("e1"))))
        api.ask("enqueue", JSONObject().put("request", kodik("e1")))
        until { items(api)[0].getString("state") == "done" }
        // The API's marks are kept whole: opening 0–6 and ending 18–24.
        val seed = """{"opening":{"start":0,"end":6},"ending":{"start":18,"end":24}}"""
        assertEquals(seed, episode(api).getJSONObject("segments").toString())
    }

    @Test
    fun queueCallsChangeOrderAndState() {
        // With no internet the jobs stay queued, so only the calls below change their order and
        // states.
        val b = open(internet = false)
        b.ask("enqueue", JSONObject().put("request", kodik("e1", "e2", "e3")))
        fun order() = items(b).joinToString(" ") { "${it.getString("episodeId")}:${it.getString("state")}" }
        b.ask("pause", JSONObject().put("ids", JSONArray().put(id("e1"))))
        // Pause e1 and move e3 to the front: [e1, e2, e3] becomes e3, e1 (paused), e2.
        b.ask("first", JSONObject().put("id", id("e3")))
        assertEquals("e3:queued e1:paused e2:queued", order())
        // Moving e3 to position 2 of [e3, e1, e2] gives [e1, e2, e3], counting from 0. Resuming e1
        // and removing e2 then leaves e1 and e3 queued.
        b.ask("move", JSONObject().put("id", id("e3")).put("to", 2))
        b.ask("resume", JSONObject().put("ids", JSONArray().put(id("e1"))))
        b.ask("remove", JSONObject().put("ids", JSONArray().put(id("e2"))))
        assertEquals("e1:queued e3:queued", order())
        b.ask("pause", JSONObject().put("all", true))
        assertTrue(b.ask("snapshot").getBoolean("paused"))
        b.ask("resume", JSONObject().put("all", true))
        assertEquals(false, b.ask("snapshot").getBoolean("paused"))

        // A quality of 999 is not taken and 720 stays, while 480 is taken.
        assertEquals(720, b.ask("setSettings", JSONObject().put("patch", JSONObject().put("quality", 999))).getInt("quality"))
        assertEquals(480, b.ask("setSettings", JSONObject().put("patch", JSONObject().put("quality", 480))).getInt("quality"))
        // After sign-out, every item waits on "account".
        b.ask("signedOut")
        assertEquals(listOf("account", "account"), items(b).map { it.getString("waiting") })
        b.ask("remove", JSONObject().put("all", true))
        assertEquals(0, items(b).size)
    }

    @Test
    fun noticeTapOpensDownloadsAndNotifyStateFollowsThePermission() {
        // The activity starts with the downloads path in "elvodor.open". The listener is added
        // afterwards, yet it holds the path at the next line.
        val b = open(intent = Intent(app, MainActivity::class.java).putExtra("elvodor.open", "/library/downloads"))
        var path: String? = null
        b.addListener("ElvodorDownloads", "open") { path = it.getString("path") }
        assertEquals("/library/downloads", path)
        // "prompt" before POST_NOTIFICATIONS is granted, "granted" after.
        assertEquals("prompt", b.ask("notifyState").getString("state"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", b.ask("notifyState").getString("state"))
    }
}
