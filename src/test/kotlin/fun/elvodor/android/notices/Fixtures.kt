package `fun`.elvodor.android.notices

import android.app.Notification
import android.app.NotificationManager
import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.downloads.freshDownloads
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Robolectric keeps objects between tests while each test has a new app: the check and the engine are built anew.
internal fun freshNotices() {
    NoticeJob::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
    freshDownloads()
}

/** The notice shown under [tag], or null. */
internal fun shown(tag: String): Notification? =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .getNotification(tag, AndroidShade.ID)

internal fun Notification.text(): String = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

internal fun ok(body: String) = Answer.Reply(200, body)

/** A well-formed pulse key (43 base64url characters). */
internal val PULSE_KEY = "k".repeat(43)
