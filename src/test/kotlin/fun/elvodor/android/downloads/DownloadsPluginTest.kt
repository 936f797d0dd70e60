package `fun`.elvodor.android.downloads

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import `fun`.elvodor.android.MainActivity
import `fun`.elvodor.android.Sessions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DownloadsPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() = freshDownloads()

    private fun open(internet: Boolean = true, intent: Intent? = null): Bridge {
        network(internet, metered = false)
        return Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup().get().bridge!!
    }

    private fun items(b: Bridge) = b.ask("snapshot").getJSONArray("items")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun id(e: String) = Engine.jobId(42, VOICE, e)

    // Offline until the stub server lands: the answered master can't be fetched, so the episode
    // waits for the network; with no page listening the API is asked, and without a session the
    // episode waits for the account.
    @Test
    fun enqueueIsResolvedByThePageElseByTheApi() {
        val b = open()
        val asked = CopyOnWriteArrayList<JSONObject>()
        val changes = CopyOnWriteArrayList<JSObject>()
        b.addListener("ElvodorDownloads", "change") { changes += it }
        b.addListener("ElvodorDownloads", "resolve") { e ->
            asked += e.getJSONObject("request")
            val answer = JSONObject().put("ok", true).put("qualities", JSONArray().put(720))
                .put("links", JSONObject().put("720", "https://cdn.example.org/master.m3u8"))
            val reply = JSONObject().put("id", e.getInt("id")).put("answer", answer)
            b.call("ElvodorDownloads", "resolved", reply.toString()) { _, _ -> }
        }
        b.ask("context", JSONObject().put("base", Sessions.API).put("deviceId", "dev-1"))
        assertEquals(1, b.ask("enqueue", JSONObject().put("request", kodik("e1"))).getInt("added"))
        until { changes.any { it.getJSONArray("items").getJSONObject(0).optString("waiting") == "network" } }
        assertEquals("//kodik.info/serial/1/e1", asked.single().getString("iframeUrl"))

        val api = open()
        api.ask("set", "{}", plugin = "ElvodorSession")
        api.ask("wake")
        until { items(api)[0].optString("waiting") == "account" }
        assertEquals(1, asked.size)
    }

    @Test
    fun queueCallsChangeOrderAndState() {
        val b = open(internet = false)
        b.ask("enqueue", JSONObject().put("request", kodik("e1", "e2", "e3")))
        fun order() = items(b).joinToString(" ") { "${it.getString("episodeId")}:${it.getString("state")}" }
        b.ask("pause", JSONObject().put("ids", JSONArray().put(id("e1"))))
        b.ask("first", JSONObject().put("id", id("e3")))
        assertEquals("e3:queued e1:paused e2:queued", order())
        b.ask("move", JSONObject().put("id", id("e3")).put("to", 2))
        b.ask("resume", JSONObject().put("ids", JSONArray().put(id("e1"))))
        b.ask("remove", JSONObject().put("ids", JSONArray().put(id("e2"))))
        assertEquals("e1:queued e3:queued", order())
        b.ask("pause", JSONObject().put("all", true))
        assertTrue(b.ask("snapshot").getBoolean("paused"))
        b.ask("resume", JSONObject().put("all", true))
        assertEquals(false, b.ask("snapshot").getBoolean("paused"))

        assertEquals(720, b.ask("setSettings", JSONObject().put("patch", JSONObject().put("quality", 999))).getInt("quality"))
        assertEquals(480, b.ask("setSettings", JSONObject().put("patch", JSONObject().put("quality", 480))).getInt("quality"))
        b.ask("signedOut")
        assertEquals(listOf("account", "account"), items(b).map { it.getString("waiting") })
    }

    @Test
    fun webViewServesDownloadsWithRange() {
        val b = open()
        // A cover the engine kept for title 42.
        File(app.filesDir, "downloads-meta/titles/42.jpg").apply { parentFile!!.mkdirs() }
            .writeBytes(ByteArray(10) { it.toByte() })
        val client = ElvodorWebViewClient(b)
        fun get(path: String, range: String? = null) = client.shouldInterceptRequest(b.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: emptyMap()
        })
        val part = get("/~dl/t/42.jpg", "bytes=2-5")!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 2-5/10", part.responseHeaders["Content-Range"])
        assertArrayEquals(byteArrayOf(2, 3, 4, 5), part.data.readBytes())
        assertEquals(416, get("/~dl/t/42.jpg", "bytes=10-")!!.statusCode)
        assertEquals(404, get("/~dl/t/7.jpg")!!.statusCode)
        assertNull(get("/library/downloads"))
    }

    @Test
    fun noticeTapOpensDownloadsAndNotifyStateFollowsThePermission() {
        val b = open(intent = Intent(app, MainActivity::class.java).putExtra("elvodor.open", "/library/downloads"))
        var path: String? = null
        b.addListener("ElvodorDownloads", "open") { path = it.getString("path") }
        assertEquals("/library/downloads", path)
        assertEquals("prompt", b.ask("notifyState").getString("state"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", b.ask("notifyState").getString("state"))
    }
}
