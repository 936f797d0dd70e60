/*
 * Drives the ElvodorNotices plugin through a MainActivity bridge under Robolectric, checking both
 * what the plugin answers and what it leaves behind in JobScheduler, the notices state file and
 * the shown notices. The first test walks follow, pulseKey, state, signedOut and runNow in order,
 * because each step relies on the jobs and account the step before it left. The second test checks
 * that a notice tap arriving before any page listener, and a repeated site link, each reach the
 * page's open listener exactly once.
 */
package `fun`.elvodor.android.notices

import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.getcapacitor.JSObject
import `fun`.elvodor.android.MainActivity
import `fun`.elvodor.android.Sessions
import `fun`.elvodor.android.downloads.ask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NoticesPluginTest {
    /**
     * The Robolectric application, used for JobScheduler, the files folder and NoticeJob.check.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test starts from freshNotices, so jobs and files a test creates don't carry into the
     * next test.
     */
    @Before
    fun fresh() = freshNotices()

    @Test
    fun followPulseKeyStateSignedOutAndRunNow() {
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge!!
        // call goes through bridge.ask to the plugin named ElvodorNotices; refused returns the
        // message of whatever the call throws, or null when the call succeeds.
        val call = { method: String, options: String -> bridge.ask(method, options, "ElvodorNotices") }
        val refused = { method: String, options: String -> runCatching { call(method, options) }.exceptionOrNull()?.message }
        val jobs = app.getSystemService(JobScheduler::class.java)!!

        // A follow without an account is refused before anything is scheduled, so no job is
        // pending yet.
        assertEquals("account is required", refused("follow", "{}"))
        assertNull(jobs.getPendingJob(NoticeJob.ID))
        // With an account, an empty follows list and an api block, follow schedules both the main
        // job and the tick job, and the stored account reads back as "42".
        call("follow", """{"account":"42","follows":[],"api":{"base":"${Sessions.API}","deviceId":"d1"}}""")
        assertNotNull(jobs.getPendingJob(NoticeJob.ID))
        assertNotNull(jobs.getPendingJob(NoticeJob.TICK_ID))
        assertEquals("42", NoticeJob.check(app).account())

        // The key "short" is refused even though account and base are present, and the message
        // names all three fields together.
        assertEquals("key, account and base are required", refused("pulseKey", """{"key":"short","account":"42","base":"x"}"""))
        call("pulseKey", """{"key":"$PULSE_KEY","account":"42","base":"${Sessions.API}"}""")
        val state = call("state", "{}")
        // Reads the four state fields in order: scheduled true, late false, pulse "new", debug
        // false.
        assertEquals(listOf(true, false, "new", false), listOf("scheduled", "late", "pulse", "debug").map(state::get))
        // Scheduled nine hours ago, the phone up since then, and no check: late.
        File(app.filesDir, "notices/state.json").writeText("""{"scheduledAt":${System.currentTimeMillis() - 9 * 3_600_000}}""")
        // Moves Robolectric's clocks on nine hours so elapsed time matches the scheduledAt just
        // written, which is what lets state report late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9))
        assertEquals(true, call("state", "{}").get("late"))

        // signedOut cancels both jobs and clears the account, and afterwards state shows scheduled
        // false and pulse "none".
        call("signedOut", "{}")
        assertNull(jobs.getPendingJob(NoticeJob.ID))
        assertNull(jobs.getPendingJob(NoticeJob.TICK_ID))
        assertNull(NoticeJob.check(app).account())
        assertEquals(listOf(false, "none"), listOf("scheduled", "pulse").map(call("state", "{}")::get))
        // This build is release.
        assertEquals("debug builds only", refused("runNow", "{}"))
    }

    @Test
    fun aTappedNoticeAndASiteLinkReachThePageOnce() {
        // Posts a chat notice tagged "chat:dm:9"; the tap intent below carries the same tag in
        // OPEN_TAG and the notice JSON in OPEN.
        AndroidShade.said(app, "chat:dm:9", "messages", "Борис", "Привет", JSONObject())
        val tap = Intent(app, MainActivity::class.java)
            .putExtra(AndroidShade.OPEN, """{"kind":"chat","chat":"dm:9"}""")
            .putExtra(AndroidShade.OPEN_TAG, "chat:dm:9")
        // The activity is created with the tap intent before any listener exists, so the open
        // event has to wait for a listener.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val opened = mutableListOf<JSObject>()
        // The tap came before the page listened: it waits for the listener.
        activity.get().bridge!!.addListener("ElvodorNotices", "open") { opened += it }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://elvodor.fun/anime/sky-harbor"))
        // The same site link arrives twice in a row, and a link whose host only begins with the
        // site's host arrives once.
        activity.newIntent(link).newIntent(link)
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elvodor.fun.example/anime")))
        // Two events: the retained tap first, then one copy of the site link; neither the repeat
        // nor the other host is delivered.
        assertEquals(2, opened.size)
        assertEquals("dm:9", opened[0].getJSONObject("notice").getString("chat"))
        assertEquals("https://elvodor.fun/anime/sky-harbor", opened[1].getString("url"))
        // The tapped notice is taken down.
        assertNull(shown("chat:dm:9"))
    }
}
