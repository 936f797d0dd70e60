/*
 * Runs NoticeCheck end to end, through the stub server or with a Getter, clock and hour built in
 * the test. Each run returns a summary of titles looked at, notices posted, episodes queued and a
 * pulse result. Followed titles become episode notices, and also download rows when auto is on.
 * The pulse key fetches unread messages as chat notices and removes them once read. At a quiet
 * hour notices are posted silently, and a missing pulse endpoint is not asked again until
 * ABSENT_MS has passed.
 */
package `fun`.elvodor.android.notices

import android.app.Notification
import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.HttpTransport
import `fun`.elvodor.android.SecretBox
import `fun`.elvodor.android.Sessions
import `fun`.elvodor.android.downloads.Downloads
import `fun`.elvodor.android.downloads.freshDownloads
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The background check against the stub server's catalogue (api.yani.tv) and API pulse. */
@RunWith(RobolectricTestRunner::class)
class NoticeCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() = freshNotices()

    @After
    fun close() = freshDownloads()

    /** Follows sky-harbor (episodes 1-3 of its Kodik AniLibria voice out 480, 96 and 2 hours ago). */
    private fun NoticeCheck.follow(auto: Boolean) = setFollow(JSONObject().put("account", "42").put("follows", JSONArray()
        .put(JSONObject().put("slug", "sky-harbor").put("mode", "voice").put("lastKey", VOICE).put("auto", auto))))

    /** Sets the pulse key of [account] with the cursor at the start. */
    private fun NoticeCheck.key(key: String, account: String) =
        setKey(JSONObject().put("key", key).put("account", account).put("base", Sessions.API).put("issuedAt", "0"))

    @Test
    fun newEpisodesOfAFollowedTitleBecomeOneNoticeAndAnAutoRow() {
        val check = NoticeJob.check(app)
        check.follow(auto = true)
        // First look: episodes 1 and 2 are older than two days and only remembered.
        val s = check.run()
        // One title looked at, one notice posted (episode 3) and one download queued.
        assertEquals(listOf(1, 1, 1), listOf(s.titles, s.posted, s.queued))
        // Episode notices are tagged "ep:" plus slug, episode id and voice key, joined by "|".
        val notice = shown("ep:sky-harbor|yani-ep:3|$VOICE")!!
        assertEquals("Вышла 3-я серия «Небесная гавань»", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The auto follow adds "· скачивается сама" after the voice name. Without auto, only the
        // name is shown.
        assertEquals("AniLibria · скачивается сама", notice.text())
        val item = Downloads.engine(app).snapshot().getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(1001, "yani-ep:3", VOICE), listOf(item.get("animeId"), item.get("episodeId"), item.get("voiceKey")))
        // Told keys stop a repeat.
        assertEquals(0, check.run().posted)
    }

    @Test
    fun thePulseBecomesNoticesAndClearsThem() {
        // Вера (77) writes to Борис (9).
        val vera = stub("login", """{"user":"77"}""").getString("accessToken")
        // User 77 sends a message to user 9 through the API, so user 9's pulse has something
        // unread.
        HttpTransport(app).post("${Sessions.API}/messages", """{"toUserId":"9","text":"Смотришь сегодня?"}""",
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $vera"))
        val check = NoticeJob.check(app)
        check.setFollow(JSONObject().put("account", "9"))
        check.key("pulse-key-of-user-9-xxxxxxxxxxxxxxxxxxxxxxx", "9")
        assertEquals("ok", check.run().pulse)
        // Chat notices are tagged by chat id. The first button takes typed text through a
        // RemoteInput.
        val chat = shown("chat:dm:77")!!
        assertEquals("Вера", chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ответить", chat.actions[0].title.toString())
        assertNotNull(chat.actions[0].remoteInputs)

        // Read elsewhere: nothing unread, the notice goes away.
        stub("read", """{"user":"9","kind":"message"}""")
        check.run()
        // After the stub marks the messages read, the next run removes the chat notice.
        assertNull(shown("chat:dm:77"))

        // A key the API does not know is dropped.
        check.key("u".repeat(43), "9")
        assertEquals("refused", check.run().pulse)
        // A refused key is also erased from its encrypted store.
        assertNull(SecretBox(app, "pulse.bin").read())
    }

    @Test
    fun quietHoursPostSilentlyAndAMissingPulseWaitsSixHours() {
        // The clock lambda reads this variable at each run, so the test can move time forward.
        var clock = System.currentTimeMillis()
        var asked = 0
        val http = HttpGet(app)
        val check = NoticeCheck(
            File(app.filesDir, "notices"),
            SecretBox(app, "pulse.bin"),
            // The catalogue is the stub's; this API has no pulse.
            object : Getter {
                override fun get(url: String, headers: Map<String, String>): Answer =
                    if ("/app/pulse" in url) Answer.Reply(404, null).also { asked++ } else http.get(url, headers)
            },
            AndroidShade(app),
            { EngineQueue(app) },
            { Sessions.allowedBase(it, false) },
            clock = { clock },
            hour = { 23 },
        )
        check.follow(auto = false)
        check.key(PULSE_KEY, "42")
        // A 404 from the pulse is reported as "absent".
        assertEquals("absent", check.run().pulse)
        val notice = shown("ep:sky-harbor|yani-ep:3|$VOICE")!!
        assertEquals("AniLibria", notice.text())
        // Silent: only the group summary would alert.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notice.groupAlertBehavior)
        // Without auto there is no download row, so the notice offers both watch and download.
        assertEquals(listOf("Смотреть", "Скачать"), notice.actions.map { it.title.toString() })

        // One millisecond short of ABSENT_MS the pulse is not asked again, and the count stays 1.
        // One more millisecond brings the second ask.
        clock += NoticeCheck.ABSENT_MS - 1
        assertEquals("absent", check.run().pulse)
        assertEquals(1, asked)
        clock += 1
        check.run()
        assertEquals(2, asked)
    }

    private companion object {
        /**
         * This test's own voice key, which hides the downloads fixtures' VOICE inside this class.
         */
        const val VOICE = "kodik::озвучка anilibria"
    }
}
