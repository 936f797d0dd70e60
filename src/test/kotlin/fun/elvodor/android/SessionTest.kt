package `fun`.elvodor.android

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private class Kept(var value: String?) : SessionStore {
        override fun read() = value
        override fun write(value: String?): Boolean = true.also { this.value = value?.ifEmpty { null } }
    }

    private val sent = mutableListOf<Triple<String, JSONObject, Map<String, String>>>()

    private fun session(kept: Kept, reply: Answer) =
        Session(kept, { url, body, headers -> reply.also { sent += Triple(url, JSONObject(body), headers) } }, { it.startsWith("https://api.") })

    private val old = """{"accessToken":"a1","refreshToken":"r1","accessExpiresAt":1,"user":"u"}"""

    @Test
    fun pluginSetsGetsAndForgets() {
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge!!
        val out = mutableListOf<JSObject?>()
        bridge.call("ElvodorSession", "set", JSONObject().put("value", old).toString()) { data, _ -> out += data }
        bridge.call("ElvodorSession", "get", "{}") { data, _ -> out += data }
        bridge.call("ElvodorSession", "set", """{"value":""}""") { data, _ -> out += data }
        bridge.call("ElvodorSession", "get", "{}") { data, _ -> out += data }
        assertTrue(out[0]!!.getBoolean("ok"))
        assertEquals(old, out[1]!!.getString("value"))
        assertTrue(out[2]!!.getBoolean("ok"))
        assertFalse(out[3]!!.has("value"))
    }

    @Test
    fun renewalMergesTheRotatedTokens() {
        val kept = Kept(old)
        val reply = Answer.Reply(200, """{"ok":true,"accessToken":"a2","refreshToken":"r2","accessExpiresAt":9}""")
        assertEquals(reply, session(kept, reply).renew("https://api.x/v1/", "r1", "dev", "2.8.2", true, "android"))
        val (url, body, headers) = sent.single()
        assertEquals("https://api.x/v1/auth/refresh", url)
        assertEquals("r1", body.getString("refreshToken"))
        assertTrue(body.getBoolean("background"))
        assertEquals(
            mapOf("Content-Type" to "application/json", "X-Device-Id" to "dev", "X-Client-Version" to "2.8.2", "X-Client-Platform" to "android"),
            headers,
        )
        val now = JSONObject(kept.value!!)
        assertEquals(listOf("a2", "r2", 9L, "u"), listOf(now.get("accessToken"), now.get("refreshToken"), now.getLong("accessExpiresAt"), now.get("user")))
    }

    @Test
    fun anEndedSessionIsLeftAsItWas() {
        val kept = Kept(old)
        val reply = Answer.Reply(401, """{"ok":false,"code":"invalid_refresh"}""")
        assertEquals(reply, session(kept, reply).renew("https://api.x/v1", "r1", "dev", "", false, null))
        assertEquals(old, kept.value)
        assertEquals(setOf("Content-Type", "X-Device-Id"), sent.single().third.keys)
        assertTrue(Session.sessionOver("invalid_refresh", 401))
        assertTrue(Session.sessionOver("invalid_token", 403))
        assertTrue(Session.sessionOver("", 401))
        assertFalse(Session.sessionOver("rate_limited", 429))
    }

    @Test
    fun aRefusedBaseSendsNothing() {
        val kept = Kept(old)
        assertEquals(Answer.Failed("no_api"), session(kept, Answer.Reply(200, "{}")).renew("https://evil.x/v1", "r1", "dev", "", true, null))
        assertTrue(sent.isEmpty())
        assertEquals(old, kept.value)
    }
}
