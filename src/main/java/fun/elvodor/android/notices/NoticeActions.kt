/*
 * Handles the two notification action broadcasts, reply and download, on a background thread while
 * goAsync keeps the broadcast alive until finish. Download parses the request JSON from the
 * intent, enqueues it, and updates the notification with a queued or already-queued text. Reply
 * reads the RemoteInput text and sends it through a Replier unless there is no account. It then
 * rewrites the notification with the sent text or with a failure note asking to open the chat.
 */
package `fun`.elvodor.android.notices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import `fun`.elvodor.android.HttpTransport
import `fun`.elvodor.android.Sessions
import `fun`.elvodor.android.downloads.Downloads
import `fun`.elvodor.android.downloads.Notices
import org.json.JSONObject

/// Обработчик двух кнопок уведомлений: «Ответить» и «Скачать».
class NoticeActions : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val pending = goAsync()
        Thread {
            try {
                when (intent.action) {
                    "fun.elvodor.android.notices.REPLY" -> reply(app, intent)
                    "fun.elvodor.android.notices.DOWNLOAD" -> download(app, intent)
                }
            } catch (_: Exception) {
            } finally {
                // Runs in every case, including swallowed exceptions and unknown actions, so the
                // pending broadcast is always released.
                pending.finish()
            }
        }.start()
    }

    /// JSON из extra «open»; если его нет или он битый — пустой объект.
    private fun openOf(intent: Intent): JSONObject =
        runCatching { JSONObject(intent.getStringExtra("open") ?: "{}") }
            .getOrElse { JSONObject() }

    // --- Скачать ---

    private fun download(c: Context, intent: Intent) {
        val tag = intent.getStringExtra("tag") ?: return
        val title = intent.getStringExtra("title") ?: "ELVODOR"
        val request = runCatching {
            // A missing extra becomes an empty string, which JSONObject rejects, so the action is
            // dropped without any notification change.
            JSONObject(intent.getStringExtra("request").orEmpty())
        }.getOrNull() ?: return

        Notices.channel(c)
        val added = Downloads.engine(c).enqueue(request)
        // Downloads are started only when enqueue reports at least one newly added item.
        if (added > 0) AndroidShade.startDownloads(c)

        // A missing episodes array counts as one and gives the singular text; the wording follows
        // the request's episode count, not how many were actually added.
        val episodes = request.optJSONArray("episodes")?.length() ?: 1
        val text = if (added > 0) {
            if (episodes == 1) "Серия в очереди загрузок" else "Серии в очереди загрузок"
        } else {
            "Уже в загрузках"
        }
        AndroidShade.said(c, tag, "episodes", title, text, openOf(intent), 6_000)
    }

    // --- Ответить ---

    private fun reply(c: Context, intent: Intent) {
        val tag = intent.getStringExtra("tag") ?: return
        val chat = intent.getStringExtra("chat") ?: return
        val title = (intent.getStringExtra("title") ?: "Чат")
            .substringBefore(": ")
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("reply")?.toString()?.trim().orEmpty()
        val open = JSONObject().put("kind", "chat").put("chat", chat)

        if (text.isEmpty()) {
            // Пустой ответ не отправляем — сообщаем об этом в уведомлении.
            AndroidShade.said(c, tag, "messages", title,
                "Не отправлено — откройте чат", open.put("reply", true))
            return
        }

        val check = NoticeJob.check(c)
        val replier = Replier(
            Sessions.of(c),
            { url, body, headers, referer -> HttpTransport(c, referer).post(url, body, headers) },
            { Sessions.allowedBase(it, false) },
        )
        // Без аккаунта не отправляем вовсе.
        val answer = if (check.account() == null) "no_session" else replier.send(check.api(), chat, text)

        // A null answer means the send succeeded, so the notification echoes the sent text.
        if (answer == null) {
            AndroidShade.said(c, tag, "messages", title, "Вы: $text", open, 8_000)
            return
        }

        // Any non-null answer, including "no_session", counts as a failure; the echoed text is cut
        // to its first 80 characters.
        AndroidShade.said(c, tag, "messages", title,
            "Не отправлено: «${text.take(80)}» — откройте чат",
            open.put("reply", true))
    }
}
