/*
 * Tests the ElvodorSession plugin through the bridge of a Robolectric MainActivity, and the
 * Session object's token renewal against the stub server at localhost. The plugin test calls set,
 * get, set-empty and get in sequence, then checks the answers by position. The renewal tests store
 * a session, renew it and compare the stored JSON with the reply. They also check which error
 * codes and statuses count as an ended session, and that a refused base leaves the store
 * untouched.
 */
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A stored session. Renewal must swap its three token fields while its "user" value "u" is
     * carried over unchanged.
     */
    private val old = """{"accessToken":"a1","refreshToken":"r1","accessExpiresAt":1,"user":"u"}"""

    @Test
    fun pluginSetsGetsAndForgets() {
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge!!
        // The indexes 0–3 read below assume each callback is added in the order its call was made.
        val out = mutableListOf<JSObject?>()
        bridge.call("ElvodorSession", "set", JSONObject().put("value", old).toString()) { data, _ -> out += data }
        bridge.call("ElvodorSession", "get", "{}") { data, _ -> out += data }
        // Setting an empty value forgets the session, so the following get answers without a
        // "value" key.
        bridge.call("ElvodorSession", "set", """{"value":""}""") { data, _ -> out += data }
        bridge.call("ElvodorSession", "get", "{}") { data, _ -> out += data }
        assertTrue(out[0]!!.getBoolean("ok"))
        assertEquals(old, out[1]!!.getString("value"))
        assertTrue(out[2]!!.getBoolean("ok"))
        assertFalse(out[3]!!.has("value"))
    }

    @Test
    fun renewalRotatesTheTokensOnce() {
        val session = Sessions.of(app)
        // A fresh pair for user 9 from the stub server's control host.
        val login = HttpTransport(app).post("https://localhost/_stub/login", """{"user":"9"}""", emptyMap()) as Answer.Reply
        val refresh = JSONObject(login.body!!).getString("refreshToken")
        // Only the refresh token of the stored session is replaced with the live one from the
        // stub, so renewal can succeed.
        assertTrue(session.set(JSONObject(old).put("refreshToken", refresh).toString()))

        val reply = session.renew(Sessions.API, refresh, "dev", "2.2.0", true, "android") as Answer.Reply
        assertEquals(200, reply.status)
        val got = JSONObject(reply.body!!)
        val now = JSONObject(session.get()!!)
        // Renewal rotates the refresh token: the new one must differ from the one spent.
        assertFalse(refresh == got.getString("refreshToken"))
        // The stored session now holds the reply's access token, refresh token and expiry, and
        // keeps the user from the old JSON.
        assertEquals(
            listOf(got.get("accessToken"), got.get("refreshToken"), got.get("accessExpiresAt"), "u"),
            listOf(now.get("accessToken"), now.get("refreshToken"), now.get("accessExpiresAt"), now.get("user")),
        )

        // The spent token is unknown now: the session has ended, and the stored one stays.
        val over = session.renew(Sessions.API, refresh, "dev", "", false, null) as Answer.Reply
        assertEquals(401, over.status)
        // sessionOver judges by the reply's code together with its HTTP status.
        assertTrue(Session.sessionOver(JSONObject(over.body!!).getString("code"), over.status))
        assertEquals(now.toString(), session.get())
    }

    @Test
    fun aRefusedBaseSendsNothingAndEndedSessionsAreKnown() {
        val session = Sessions.of(app)
        session.set(old)
        // A request would fail "offline": no such host is reachable.
        assertEquals(Answer.Failed("no_api"), session.renew("https://evil.x/v1", "r1", "dev", "", true, null))
        assertEquals(old, session.get())
        assertTrue(Session.sessionOver("invalid_refresh", 401))
        assertTrue(Session.sessionOver("invalid_token", 403))
        // A 401 ends the session even with an empty code, while a 429 with "rate_limited" does
        // not.
        assertTrue(Session.sessionOver("", 401))
        assertFalse(Session.sessionOver("rate_limited", 429))
    }
}
