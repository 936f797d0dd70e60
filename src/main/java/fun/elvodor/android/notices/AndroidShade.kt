/*
 * Shows the app's notices as system notifications, all under the shared id ID and told apart by
 * tag, so cancel and active work by tag alone. post makes sure the channels exist, fetches an
 * optional large icon over https, and hands the post to build. build maps the post's channel to a
 * category, priority and group, and adds tap and action intents. Taps open MainActivity with the
 * post's open JSON as an extra, while download and reply actions go as broadcasts to
 * NoticeActions. The companion functions need only a Context, so they can be called without an
 * AndroidShade instance.
 */
package `fun`.elvodor.android.notices

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.webkit.WebSettings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import `fun`.elvodor.android.MainActivity
import `fun`.elvodor.android.R
import `fun`.elvodor.android.downloads.DownloadService
import `fun`.elvodor.android.downloads.Notices
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

class AndroidShade(private val context: Context) : Shade {

    private val notificationManager = NotificationManagerCompat.from(context)

    /** System WebView user agent, or null when it can't be read. */
    private val userAgent: String? by lazy {
        // Computed at most once, on first use in icon; when it is null, the icon request sends no
        // User-Agent header of its own.
        try { WebSettings.getDefaultUserAgent(context) } catch (_: Exception) { null }
    }

    override fun canNotify() = notificationManager.areNotificationsEnabled()

    /**
     * The icon is fetched on the calling thread before notifying, so this call blocks while the
     * download runs; a post with the same tag replaces the earlier notification.
     */
    override fun post(p: Post) {
        // Channels must exist before posting on Android 8 and later, or the system does not show
        // the notification.
        channels(context)
        try {
            // A SecurityException from the system drops the post without telling the caller.
            notificationManager.notify(p.tag, ID, build(context, p, icon(p.icon)))
        } catch (_: SecurityException) {}
    }

    override fun cancel(tag: String) {
        notificationManager.cancel(tag, ID)
    }

    override fun active(): List<String> = try {
        val list = context.getSystemService(NotificationManager::class.java)?.activeNotifications ?: arrayOf()
        // Keeps only notifications posted under ID, by post or said, and drops untagged ones; any
        // failure yields an empty list.
        list.filter { it.id == ID }.mapNotNull { it.tag }
    } catch (_: Exception) { emptyList() }

    /**
     * Large icon for a post: https only, no redirects, more than ICON_BYTES
     * downloaded gives no icon; bounds are decoded first, then the image is
     * downsampled and capped at ICON_PX. Any failure gives no icon.
     */
    private fun icon(url: String?): Bitmap? {
        // Only https URLs of at most 2048 characters are fetched; null or anything else gives no
        // icon without a network call.
        if (url == null || !url.startsWith("https://") || url.length > 2048) return null
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return null
        }
        return try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // With redirects off, a 3xx answer is not followed and fails the 200 check below.
            conn.instanceFollowRedirects = false
            userAgent?.let { conn.setRequestProperty("User-Agent", it) }
            if (conn.responseCode != 200) return null
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Stops as soon as the buffered total passes ICON_BYTES and gives no icon; the
                    // finally block still disconnects.
                    if (out.size() > ICON_BYTES) return null
                }
            }
            val bytes = out.toByteArray()
            // A bounds-only decode reads width and height without allocating pixels; bytes that
            // cannot be decoded leave them at zero or below, which gives no icon.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample size while the long side would still reach ICON_PX after another
            // halving: for 1000x800, 1000/2=500 ≥ 256 gives sample 2, then 1000/4=250 < 256 stops,
            // so decoding yields about 500x400.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ICON_PX) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
            val side = max(bmp.width, bmp.height)
            // Scales the long side down to exactly ICON_PX and keeps the ratio: in the example,
            // s=256/500=0.512 gives 256x204, with each side kept at 1 or more.
            if (side <= ICON_PX) bmp else {
                val s = ICON_PX.toDouble() / side
                Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true)
            }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val ID = 4301
        /**
         * Extra keys on the activity intent from openIntent: the open JSON as text, and the post
         * tag.
         */
        const val OPEN = "elvodor.notice"
        const val OPEN_TAG = "elvodor.notice.tag"

        // notification accent color
        private const val COLOR = 0xFF66C0F4.toInt()

        private const val ICON_BYTES = 2 * 1024 * 1024
        private const val ICON_PX = 256

        /**
         * Actions and extras of the broadcasts to NoticeActions; every broadcast carries tag,
         * title and open, and REPLY_KEY names the RemoteInput result.
         */
        const val ACTION_DOWNLOAD = "fun.elvodor.android.notices.DOWNLOAD"
        const val ACTION_REPLY = "fun.elvodor.android.notices.REPLY"
        const val EXTRA_TAG = "tag"
        const val EXTRA_TITLE = "title"
        const val EXTRA_OPEN = "open"
        const val EXTRA_REQUEST = "request"
        const val EXTRA_CHAT = "chat"
        const val REPLY_KEY = "reply"

        // id, name and importance of each channel
        private val CHANNELS = listOf(
            Triple("episodes", "Новые серии", NotificationManager.IMPORTANCE_HIGH),
            Triple("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH),
            Triple("social", "Заявки и комментарии", NotificationManager.IMPORTANCE_DEFAULT),
            Triple("cards", "Карточки и значки", NotificationManager.IMPORTANCE_LOW),
        )

        // channel descriptions shown in the system settings
        private val ABOUT = mapOf(
            "episodes" to "Новые серии того, что вы смотрите, в вашей озвучке",
            "messages" to "Личные сообщения и групповые чаты",
            "social" to "Заявки в друзья, комментарии в профиле, ответы вам",
            "cards" to "Карточки и значки",
        )

        /**
         * Creates only channels that do not exist yet, so settings a user changed on an existing
         * channel stay as they are; Notices.channel is called first each time.
         */
        fun channels(c: Context) {
            Notices.channel(c)
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            for ((id, name, importance) in CHANNELS) {
                if (nm.getNotificationChannel(id) != null) continue
                NotificationChannel(id, name, importance).apply {
                    description = ABOUT[id]
                    // The cards channel gets no launcher badge; the other three channels do.
                    setShowBadge(id != "cards")
                }.also(nm::createNotificationChannel)
            }
        }

        /** flags: single-top activity; immutable, updating an earlier intent with the same request code */
        fun openIntent(c: Context, tag: String, open: JSONObject, code: String): PendingIntent = PendingIntent.getActivity(
            c,
            "$tag|$code".hashCode(),
            Intent(c, MainActivity::class.java)
                .putExtra(OPEN, open.toString())
                .putExtra(OPEN_TAG, tag)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        private fun actionIntent(
            c: Context,
            p: Post,
            action: String,
            mutable: Boolean,
            fill: Intent.() -> Unit,
        ): PendingIntent {
            // The request code mixes tag and action, so the download and reply intents of one post
            // stay separate, while a repost with the same tag and action gets the same code.
            val rc = "${p.tag}|$action".hashCode()
            // fill runs after the shared extras, so it can add to them or overwrite them.
            val intent = Intent(c, NoticeActions::class.java)
                .setAction(action)
                .putExtra(EXTRA_TAG, p.tag)
                .putExtra(EXTRA_TITLE, p.title)
                .putExtra(EXTRA_OPEN, p.open.toString())
                .apply(fill)
            // Flag choice is left to actionFlags, given the mutability wish and the running SDK
            // level.
            return PendingIntent.getBroadcast(c, rc, intent, actionFlags(mutable, Build.VERSION.SDK_INT))
        }

        /** Builds the notification for a post, with the actions it asks for. */
        fun build(c: Context, p: Post, icon: Bitmap?): Notification {
            // The channel id also picks category and priority; priority ranks the notification on
            // systems older than Android 8, which have no channels. When sub is set, the expanded
            // text is the text, a line break, then sub in «» quotes.
            val b = NotificationCompat.Builder(c, p.channel)
                .setSmallIcon(R.drawable.ic_stat_elvodor)
                .setColor(COLOR)
                .setContentTitle(p.title)
                .setContentText(p.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(p.sub?.let { "${p.text}\n«$it»" } ?: p.text))
                .setContentIntent(openIntent(c, p.tag, p.open, "tap"))
                .setAutoCancel(true)
                .setGroup("elvodor.${p.channel}")
                .setCategory(
                    when (p.channel) {
                        "messages" -> NotificationCompat.CATEGORY_MESSAGE
                        "social" -> NotificationCompat.CATEGORY_SOCIAL
                        else -> NotificationCompat.CATEGORY_RECOMMENDATION
                    }
                )
                .setPriority(
                    when (p.channel) {
                        "episodes", "messages" -> NotificationCompat.PRIORITY_HIGH
                        "cards" -> NotificationCompat.PRIORITY_LOW
                        else -> NotificationCompat.PRIORITY_DEFAULT
                    }
                )
                .setSilent(p.silent)
            // A when_ of 0 or less keeps the builder's default time.
            if (p.when_ > 0) b.setWhen(p.when_).setShowWhen(true)
            if (icon != null) b.setLargeIcon(icon)

            // Actions are added in the order of p.actions; DOWNLOAD without p.download, or REPLY
            // without p.reply, adds nothing.
            for (a in p.actions) when (a) {
                // WATCH and OPEN carry the same JSON but use their own request codes, so each
                // keeps a separate PendingIntent from the tap intent.
                Action.WATCH -> b.addAction(0, "Смотреть", openIntent(c, p.tag, p.open, "watch"))
                Action.OPEN -> b.addAction(0, "Открыть", openIntent(c, p.tag, p.open, "open"))
                Action.DOWNLOAD -> p.download?.let { req ->
                    b.addAction(0, "Скачать", actionIntent(c, p, ACTION_DOWNLOAD, false) {
                        putExtra(EXTRA_REQUEST, req.toString())
                    })
                }
                Action.REPLY -> p.reply?.let { chat ->
                    val input = RemoteInput.Builder(REPLY_KEY).setLabel("Ответ").build()
                    // The reply PendingIntent is mutable because the system writes the typed text
                    // into its intent under REPLY_KEY.
                    b.addAction(
                        NotificationCompat.Action.Builder(
                            0, "Ответить",
                            actionIntent(c, p, ACTION_REPLY, true) { putExtra(EXTRA_CHAT, chat) },
                        )
                            .addRemoteInput(input)
                            .setAllowGeneratedReplies(false)
                            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                            .build(),
                    )
                }
            }
            return b.build()
        }

        /**
         * Posts a silent, alert-once notice under [tag]. [goneMs] > 0 sets a
         * timeout after which the system removes it; 0 keeps it.
         */
        fun said(c: Context, tag: String, channel: String, title: String, text: String, open: JSONObject, goneMs: Long = 0) {
            // Sets up channels as post does; unlike post, it fetches no icon, adds no actions and
            // sets no category or priority.
            channels(c)
            val b = NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_stat_elvodor)
                .setColor(COLOR)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(openIntent(c, tag, open, "tap"))
                .setAutoCancel(true)
                .setGroup("elvodor.$channel")
                .setSilent(true)
                .setOnlyAlertOnce(true)
            // The timeout counts from posting; 0 or less posts with no timeout.
            if (goneMs > 0) b.setTimeoutAfter(goneMs)
            try {
                // Reposting the same tag replaces the notice, and with alert-once the update
                // brings no new alert.
                NotificationManagerCompat.from(c).notify(tag, ID, b.build())
            } catch (_: SecurityException) {
            }
        }

        /** Starts the download service; false when the system refuses. */
        fun startDownloads(c: Context): Boolean = try {
            // On Android 8 and later this starts a foreground service; if the system refuses with
            // an exception, the result is false.
            ContextCompat.startForegroundService(c, Intent(c, DownloadService::class.java))
            true
        } catch (_: Exception) {
            false
        }
    }
}
