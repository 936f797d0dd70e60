/*
 * Sends intents to the NoticeActions broadcast receiver for notice "n1", then reads the notice's
 * new text. The reply action is tried with blank text, with an account but no session, and with a
 * stored session. The download action is tried twice on the same request, to see it queued and
 * then recognised. Static state is reset before each test and the engine is closed after.
 */
package `fun`.elvodor.android.notices

import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import `fun`.elvodor.android.Sessions
import `fun`.elvodor.android.downloads.Downloads
import `fun`.elvodor.android.downloads.freshDownloads
import `fun`.elvodor.android.downloads.kodik
import `fun`.elvodor.android.downloads.until
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
        // Posts "n1" with the text "…" first, so that a changed text marks the receiver's answer.
        AndroidShade.said(app, "n1", "messages", "Борис", "…", JSONObject())
        val intent = Intent(app, NoticeActions::class.java).setAction(action)
            .putExtra(AndroidShade.EXTRA_TAG, "n1").putExtra(AndroidShade.EXTRA_TITLE, "Борис").apply(fill)
        if (typed != null) {
            val input = RemoteInput.Builder(AndroidShade.REPLY_KEY).build()
            // Attaches the typed text as a RemoteInput result under REPLY_KEY.
            RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(AndroidShade.REPLY_KEY, typed) })
        }
        app.sendBroadcast(intent)
        // Polls until the text changes, and fails after until's 10-second limit if it never does.
        until { shown("n1")!!.text() != "…" }
        return shown("n1")!!.text()
    }

    @Test
    fun replySendsThroughTheSessionAndUpdatesTheNotice() {
        val reply = { typed: String -> tap(AndroidShade.ACTION_REPLY, typed) { putExtra(AndroidShade.EXTRA_CHAT, "dm:77") } }
        // A reply of only spaces is not sent, and the text does not quote it.
        assertEquals("Не отправлено — откройте чат", reply("  "))
        // Signed in to notices but without a session, nothing is sent.
        NoticeJob.check(app).setFollow(JSONObject("""{"account":"9","api":{"base":"${Sessions.API}","deviceId":"d1"}}"""))
        // With an account but no session, the typed text is quoted in the not-sent message.
        assertEquals("Не отправлено: «Привет» — откройте чат", reply("Привет"))

        // Борис (9) signed in: the API takes his message to Вера.
        Sessions.of(app).set(stub("login", """{"user":"9"}""").toString())
        // The surrounding spaces are trimmed before the message is sent and shown.
        assertEquals("Вы: Привет", reply(" Привет "))
    }

    @Test
    fun downloadQueuesTheRequest() {
        val download = { tap(AndroidShade.ACTION_DOWNLOAD) { putExtra(AndroidShade.EXTRA_REQUEST, kodik("yani-ep:3").toString()) } }
        // The first tap queues the episode. A second tap with the same request is answered as
        // already in the downloads.
        assertEquals("Серия в очереди загрузок", download())
        assertEquals("yani-ep:3", Downloads.engine(app).snapshot().getJSONArray("items").getJSONObject(0).get("episodeId"))
        assertEquals("Уже в загрузках", download())
    }
}
