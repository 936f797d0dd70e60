package `fun`.elvodor.android.notices

import `fun`.elvodor.android.Answer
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The background check as NoticeJob.check builds it, with the catalogue, the API and the clock of the test. */
@RunWith(RobolectricTestRunner::class)
class NoticeCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = 1_765_000_000_000L
    private var clock = now
    private var hour = 12
    private val answers = HashMap<String, Answer>()
    private val asked = mutableListOf<String>()
    private val posts = mutableListOf<Post>()

    private val check by lazy {
        val shade = AndroidShade(app)
        NoticeCheck(
            File(app.filesDir, "notices"),
            SecretBox(app, "pulse.bin"),
            object : Getter {
                override fun get(url: String, headers: Map<String, String>): Answer {
                    asked += url
                    return answers[url.substringBefore('?')] ?: Answer.Reply(404, null)
                }
            },
            object : Shade by shade {
                override fun post(p: Post) {
                    posts += p
                    shade.post(p)
                }
            },
            { EngineQueue(app) },
            { Sessions.allowedBase(it, false) },
            clock = { clock },
            hour = { hour },
            front = { false },
        )
    }

    @Before
    fun fresh() = freshNotices()

    @After
    fun close() = freshDownloads()

    /** Episodes 1, 2, … of the Kodik AniLibria voice, out [hoursAgo] before now. */
    private fun episodes(vararg hoursAgo: Long) {
        answers["${NoticeCheck.CATALOGUE}/anime/1001/videos"] = ok(JSONObject().put("response", JSONArray(hoursAgo.mapIndexed { i, h ->
            JSONObject().put("number", "${i + 1}").put("date", (now - h * 3_600_000) / 1000)
                .put("iframe_url", "//kodik.info/serial/1001/${i + 1}")
                .put("data", JSONObject().put("player", "Kodik").put("dubbing", "Озвучка AniLibria"))
        })).toString())
    }

    private fun follow(auto: Boolean) = check.setFollow(JSONObject().put("account", "42").put("follows", JSONArray()
        .put(JSONObject().put("slug", "sky-harbor").put("mode", "voice").put("lastKey", VOICE).put("auto", auto))))

    @Test
    fun newEpisodesOfAFollowedTitleBecomeNotices() {
        answers["${NoticeCheck.CATALOGUE}/anime/sky-harbor"] = ok("""{"response":{"anime_id":1001,"title":"Небесная гавань"}}""")
        episodes(240, 1)
        follow(auto = false)
        // First look: episode 1 is older than two days and is only remembered.
        check.run()
        assertEquals(listOf("Вышла 2-я серия «Небесная гавань»"), posts.map { it.title })
        assertEquals("AniLibria", shown("ep:sky-harbor|yani-ep:2|$VOICE")!!.text())
        assertEquals(listOf(Action.WATCH, Action.DOWNLOAD), posts[0].actions)
        // Told keys stop a repeat.
        assertEquals(0, check.run().posted)

        // In quiet hours a new episode is told silently; an auto row queues it into the engine.
        hour = 23
        episodes(240, 1, 0)
        follow(auto = true)
        val s = check.run()
        assertEquals(1, s.queued)
        assertEquals(2, posts.size)
        assertTrue(posts[1].silent)
        assertEquals("AniLibria · скачивается сама", posts[1].text)
        val item = Downloads.engine(app).snapshot().getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(1001, "yani-ep:3", VOICE), listOf(item.get("animeId"), item.get("episodeId"), item.get("voiceKey")))
    }

    @Test
    fun thePulseBecomesNoticesAndClearsThem() {
        val pulse = "${Sessions.API}/app/pulse"
        val key = { check.setKey(JSONObject().put("key", PULSE_KEY).put("account", "42").put("base", Sessions.API).put("issuedAt", "0")) }
        check.setFollow(JSONObject().put("account", "42"))
        key()
        answers[pulse] = ok("""{"at": "3", "messages": 2, "bell": 1, "friends": 0, "items": [
            {"kind": "message", "chat": "dm:9", "title": "Борис", "text": "Привет", "at": 1765000000000},
            {"kind": "message", "chat": "dm:9", "title": "Борис", "text": "Смотришь сегодня?", "at": 1765000001000},
            {"kind": "bell", "id": "n7", "title": "Новый сезон", "text": "Вышел второй сезон", "url": "https://elvodor.fun/anime/sky-harbor"},
            {"kind": "card", "id": "c3", "title": "Подборка недели", "text": "…"}]}""")
        assertEquals("ok", check.run().pulse)
        assertEquals("$pulse?since=0", asked.last())
        // Two messages of one chat are one notice with Reply; cards are off unless set.
        assertEquals(listOf("chat:dm:9", "note:bell:n7"), posts.map { it.tag })
        assertEquals(listOf("2 новых сообщения", "dm:9", 1765000001000L), posts[0].let { listOf(it.text, it.reply, it.when_) })
        assertEquals("Ответить", shown("chat:dm:9")!!.actions[0].title.toString())
        assertNotNull(shown("chat:dm:9")!!.actions[0].remoteInputs)
        assertEquals("https://elvodor.fun/anime/sky-harbor", posts[1].open.getString("url"))

        // Nothing unread: the notices go away.
        answers[pulse] = ok("""{"at": "4", "messages": 0, "bell": 0, "friends": 0, "items": []}""")
        check.run()
        assertEquals("$pulse?since=3", asked.last())
        assertNull(shown("chat:dm:9"))
        assertNull(shown("note:bell:n7"))

        // A refused key is dropped.
        answers[pulse] = Answer.Reply(401, null)
        assertEquals("refused", check.run().pulse)
        assertNull(SecretBox(app, "pulse.bin").read())

        // No pulse on this server: ask again after six hours.
        key()
        answers.remove(pulse)
        assertEquals("absent", check.run().pulse)
        val count = asked.size
        clock += NoticeCheck.ABSENT_MS - 1
        assertEquals("absent", check.run().pulse)
        assertEquals(count, asked.size)
        clock += 1
        check.run()
        assertEquals(count + 1, asked.size)
    }

    private companion object {
        const val VOICE = "kodik::озвучка anilibria"
    }
}
