package `fun`.elvodor.android.notices

import android.app.Notification
import android.app.NotificationManager
import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.HttpTransport
import `fun`.elvodor.android.Sessions
import `fun`.elvodor.android.downloads.freshDownloads
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Robolectric keeps objects between tests while each test has a new app: the check, the session and the engine
// are built anew, and no activity of an earlier test is in front.
internal fun freshNotices() {
    Sessions::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
    NoticeJob::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
    NoticesPlugin::class.java.getDeclaredField("inFront").apply { isAccessible = true }.setBoolean(null, false)
    freshDownloads()
}

/** The notice shown under [tag], or null. */
internal fun shown(tag: String): Notification? =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .getNotification(tag, AndroidShade.ID)

internal fun Notification.text(): String = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/** A POST to the stub server's control host: `login` gives a fresh session of a seed user, `read` marks its items read. */
internal fun stub(what: String, body: String): JSONObject = JSONObject(
    (HttpTransport(RuntimeEnvironment.getApplication()).post("https://localhost/_stub/$what", body, emptyMap()) as Answer.Reply).body!!,
)

/** A well-formed pulse key (43 base64url characters). */
internal val PULSE_KEY = "k".repeat(43)
