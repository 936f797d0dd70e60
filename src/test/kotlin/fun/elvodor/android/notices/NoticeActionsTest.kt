package `fun`.elvodor.android.notices

import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.Session
import `fun`.elvodor.android.SessionStore
import `fun`.elvodor.android.Sessions
import `fun`.elvodor.android.downloads.ApiContext
import `fun`.elvodor.android.downloads.Downloads
import `fun`.elvodor.android.downloads.Poster
import `fun`.elvodor.android.downloads.freshDownloads
import `fun`.elvodor.android.downloads.kodik
import `fun`.elvodor.android.downloads.until
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoticeActionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() = freshNotices()

    @After
    fun close() = freshDownloads()

    /** Taps [action] on the notice "n1" and gives what the notice says afterwards. */
    private fun tap(action: String, typed: String? = null, fill: Intent.() -> Unit = {}): String {
        AndroidShade.said(app, "n1", "messages", "Борис", "…", JSONObject())
        val intent = Intent(app, NoticeActions::class.java).setAction(action)
            .putExtra(AndroidShade.EXTRA_TAG, "n1").putExtra(AndroidShade.EXTRA_TITLE, "Борис").apply(fill)
        if (typed != null) {
            val input = RemoteInput.Builder(AndroidShade.REPLY_KEY).build()
            RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(AndroidShade.REPLY_KEY, typed) })
        }
        app.sendBroadcast(intent)
        until { shown("n1")!!.text() != "…" }
        return shown("n1")!!.text()
    }

    @Test
    fun replySendsThroughReplierAndSaysHowItWent() {
        val reply = { typed: String -> tap(AndroidShade.ACTION_REPLY, typed) { putExtra(AndroidShade.EXTRA_CHAT, "dm:9") } }
        assertEquals("Не отправлено — откройте чат", reply("  "))
        // Signed in to notices but without a session, Replier refuses.
        NoticeJob.check(app).setFollow(JSONObject("""{"account":"42","api":{"base":"${Sessions.API}","deviceId":"d1"}}"""))
        assertEquals("Не отправлено: «Привет» — откройте чат", reply("Привет"))

        // What Replier sends for a direct chat, with the session's token.
        var session: String? = """{"accessToken":"acc-42","refreshToken":"ref-42"}"""
        val store = object : SessionStore {
            override fun read() = session
            override fun write(value: String?) = true.also { session = value }
        }
        val sent = mutableListOf<Pair<String, String>>()
        val replier = Replier(
            Session(store, { _, _, _ -> Answer.Failed("offline") }, { true }),
            Poster { url, body, headers, _ -> sent += url to "$body ${headers["Authorization"]}"; Answer.Reply(200, """{"ok":true}""") },
            { Sessions.allowedBase(it, false) },
        )
        assertNull(replier.send(NoticeJob.check(app).api(), "dm:9", " Привет "))
        assertEquals(listOf("${Sessions.API}/messages" to """{"toUserId":"9","text":"Привет"} Bearer acc-42"""), sent)
        assertEquals("empty", replier.send(NoticeJob.check(app).api(), "dm:9", "   "))
    }

    @Test
    fun downloadQueuesTheRequest() {
        val download = { tap(AndroidShade.ACTION_DOWNLOAD) { putExtra(AndroidShade.EXTRA_REQUEST, kodik("yani-ep:3").toString()) } }
        assertEquals("Серия в очереди загрузок", download())
        assertEquals("yani-ep:3", Downloads.engine(app).snapshot().getJSONArray("items").getJSONObject(0).get("episodeId"))
        assertEquals("Уже в загрузках", download())
    }
}
