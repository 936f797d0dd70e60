/*
 * Builds the downloads notices from a JSON snapshot of the queue. words reads the snapshot's
 * items, paused, held and rule fields to choose a title, the buttons and the active item's id.
 * progress turns that into an ongoing, silent notice whose buttons start DownloadService with one
 * of the action strings. done builds the dismissible notice that counts finished episodes. Both
 * notices are built on the channel that channel creates, and a tap on either goes through open to
 * the downloads page.
 */
package `fun`.elvodor.android.downloads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import `fun`.elvodor.android.MainActivity
import `fun`.elvodor.android.R
import `fun`.elvodor.android.notices.Words.plural
import org.json.JSONObject

// The downloads notices: the progress notice DownloadService keeps up and the finished one.
object Notices {
    /**
     * Channel id shared by both notices, and also hashed into open's request code.
     */
    private const val CHANNEL = "downloads"

    // The actions DownloadService.onStartCommand handles.
    private const val PAUSE = "fun.elvodor.android.downloads.PAUSE"
    private const val RESUME = "fun.elvodor.android.downloads.RESUME"
    private const val CANCEL = "fun.elvodor.android.downloads.CANCEL"
    private const val MOBILE = "fun.elvodor.android.downloads.MOBILE"

    /**
     * Button labels keyed by action; progress looks up a label for each action that words returns.
     */
    private val LABELS = mapOf(
        PAUSE to "Пауза",
        RESUME to "Продолжить",
        CANCEL to "Отменить",
        MOBILE to "По мобильной сети",
    )

    // Why the queue waits, by the snapshot's rule.
    private val RULES = mapOf(
        "wifi" to "Загрузки ждут Wi-Fi",
        "saver" to "Загрузки ждут: включена экономия трафика",
        "battery" to "Загрузки ждут: низкий заряд батареи",
        "network" to "Загрузки ждут сети",
    )

    /** What the progress notice says, which buttons it has, and the active item's id. */
    data class Words(val title: String, val actions: List<String>, val activeId: String?)

    // An existing channel is left as it is.
    fun channel(c: Context) {
        // Returns quietly when there is no notification manager.
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) != null) return
        // Low importance keeps the channel silent, and badges are turned off.
        NotificationChannel(CHANNEL, "Загрузки", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Ход загрузки серий и их завершение"
            setShowBadge(false)
        }.also(nm::createNotificationChannel)
    }

    /** Null when nothing is queued or running. */
    fun words(snapshot: JSONObject): Words? {
        val all = items(snapshot)
        // Only the first active item is shown; any later active ones are ignored.
        val active = all.firstOrNull { it.optString("state") == "active" }
        if (active != null) {
            val total = active.optInt("total")
            // The done/total count appears only once total is known: done 3 with total 12 gives "
            // · 3/12", while total 0 adds nothing.
            val count = if (total > 0) " · ${active.optInt("done")}/$total" else ""
            val title = "${active.optString("title")}, серия ${active.optString("number")}$count"
            return Words(title, listOf(PAUSE, CANCEL), active.optString("id"))
        }
        // With nothing active, the checks run in this order: nothing queued, then paused, then
        // held, then a known rule, and last the plain queue count.
        val queued = all.count { it.optString("state") == "queued" }
        if (queued == 0) return null
        if (snapshot.optBoolean("paused")) return Words("Загрузки на паузе", listOf(RESUME), null)
        // held counts as set whenever the key is present and not JSON null, whatever its value is.
        if (!snapshot.isNull("held")) return Words("Загрузки приостановлены", emptyList(), null)
        // A rule that is absent, is not a string or is not a key of RULES falls through to the
        // count; only the wifi rule offers the mobile button.
        val rule = snapshot.opt("rule") as? String
        RULES[rule]?.let { return Words(it, if (rule == "wifi") listOf(MOBILE) else emptyList(), null) }
        return Words("В очереди $queued ${plural(queued, "серия", "серии", "серий")}", emptyList(), null)
    }

    /**
     * Entries that are not objects are dropped, and a missing items array gives an empty list.
     */
    private fun items(snapshot: JSONObject): List<JSONObject> {
        val items = snapshot.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
    }

    fun progress(c: Context, snapshot: JSONObject): Notification {
        // A null Words gives the plain title, no progress bar and no buttons.
        val words = words(snapshot)
        val b = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(words?.title ?: "Загрузки")
            .setContentIntent(open(c))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
        // activeId is null unless an item is active, and optString never returns null, so no item
        // matches then and no bar is set.
        val active = items(snapshot).firstOrNull { it.optString("id") == words?.activeId }
        // Indeterminate until the episode's files are known.
        active?.let { val total = it.optInt("total"); b.setProgress(total, it.optInt("done"), total == 0) }
        for (a in words?.actions.orEmpty()) {
            val intent = Intent(c, DownloadService::class.java).setAction(a)
            // Each button starts DownloadService as a foreground service, with one request code
            // per action.
            val pending = PendingIntent.getForegroundService(
                c, a.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Icon 0 leaves the button with its label alone.
            b.addAction(0, LABELS[a], pending)
        }
        return b.build()
    }

    /**
     * n is the count of finished episodes; the notice goes away when tapped.
     */
    fun done(c: Context, n: Int): Notification =
        NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle("$n ${plural(n, "серия скачана", "серии скачаны", "серий скачано")}")
            .setContentIntent(open(c))
            .setAutoCancel(true)
            .build()

    // A tap opens the downloads page; DownloadsPlugin routes the extra.
    private fun open(c: Context): PendingIntent = PendingIntent.getActivity(
        c,
        CHANNEL.hashCode(),
        Intent(c, MainActivity::class.java)
            .putExtra("elvodor.open", "/library/downloads")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
