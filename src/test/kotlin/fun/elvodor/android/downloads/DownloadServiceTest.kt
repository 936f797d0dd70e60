/*
 * Drives DownloadService under Robolectric against the shared download engine. It checks the
 * foreground notice shown while the queue waits for Wi-Fi, and that the notice's action intents
 * reach the engine. It also checks Notices.words, which turns an engine snapshot into the notice
 * title, its action names and the id of the running item. Each test starts from a closed, cleared
 * engine.
 */
package `fun`.elvodor.android.downloads

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Closes and clears the static engine so that Downloads.engine builds one for this test's
     * application.
     */
    @Before
    fun fresh() = freshDownloads()

    @Test
    fun noticeShowsTheWorkAndItsButtonsReachTheEngine() {
        network(internet = true, metered = true)   // mobile data while downloads want Wi-Fi
        val engine = Downloads.engine(app)
        engine.enqueue(kodik("e1"))
        // Each later command uses a higher start id (2, then 3), as the system would.
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Загрузки ждут Wi-Fi", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // While waiting for Wi-Fi, the only button offered is the one that allows mobile data.
        assertEquals(listOf("По мобильной сети"), shown.actions.map { it.title.toString() })
        // Tapping the notice carries the path "/library/downloads" in the "elvodor.open" extra.
        assertEquals("/library/downloads", shadowOf(shown.contentIntent).savedIntent.getStringExtra("elvodor.open"))

        // The MOBILE action sets the engine's one-time mobile permission, which shows up as
        // "mobileOnce" in its snapshot.
        service.withIntent(Intent("fun.elvodor.android.downloads.MOBILE")).startCommand(0, 2)
        assertTrue(engine.snapshot().getBoolean("mobileOnce"))
        Downloads.phone.finished(3)   // what the engine reports once a run is over
        // The finished run is reported in a separate notification with id 4202, saying 3 episodes
        // were downloaded.
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4202)
        assertEquals("3 серии скачаны", done.extras.getString(Notification.EXTRA_TITLE))
        service.withIntent(Intent("fun.elvodor.android.downloads.PAUSE")).startCommand(0, 3)
        assertTrue(engine.snapshot().getBoolean("paused"))
    }

    @Test
    fun wordsSayWhatRunsOrWhyTheQueueWaits() {
        // Builds a snapshot with one item in the given state. The last put overrides one top-level
        // field: "rule" stays null by default, or the field named by key gets the given value.
        fun snap(state: String, key: String = "rule", value: Any = JSONObject.NULL) = JSONObject()
            .put("items", JSONArray().put(JSONObject().put("id", "a").put("title", "Наруто").put("number", "5")
                .put("state", state).put("done", 12).put("total", 300)))
            .put("paused", false).put("held", JSONObject.NULL).put("rule", JSONObject.NULL).put(key, value)
        val act = "fun.elvodor.android.downloads."
        // An active item gives "title, серия number · done/total" (here 5 and 12/300), the PAUSE
        // and CANCEL actions, and its id.
        assertEquals(
            Notices.Words("Наруто, серия 5 · 12/300", listOf(act + "PAUSE", act + "CANCEL"), "a"),
            Notices.words(snap("active")),
        )
        // A global pause and a Wi-Fi rule name no item, so the third field is null.
        assertEquals(Notices.Words("Загрузки на паузе", listOf(act + "RESUME"), null), Notices.words(snap("queued", "paused", true)))
        assertEquals(Notices.Words("Загрузки ждут Wi-Fi", listOf(act + "MOBILE"), null), Notices.words(snap("queued", "rule", "wifi")))
        // Both a queue holding only done items and an empty queue give no words, so no notice is
        // built.
        assertNull(Notices.words(snap("done")))
        assertNull(Notices.words(JSONObject().put("items", JSONArray())))
    }
}
