/*
 * Turns the page's MediaInfo snapshots into a MediaSession and a media-style notification, and
 * turns lock-screen, headset and notification presses back into named commands passed to heard,
 * with an optional position or offset. show builds the session lazily, sets metadata and playback
 * state, then posts the notification. Artwork is fetched on a single background thread and bound
 * later from the main handler. The onScreen flag gates all of it: going off screen tears the
 * session down but keeps the last snapshot, and coming back replays it. After destroy the executor
 * is shut and no more art is fetched.
 */
package `fun`.elvodor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebSettings
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

// The native Now Playing MediaSession: what shows in the notification and on the lock screen,
// fed by the snapshot the page sends.
class PlayerMedia(private val context: Context, private val heard: (String, Double?, Double?) -> Unit) {

    companion object {
        const val CHANNEL = "player"
        const val NOTIFICATION_ID = 2001
        /**
         * Offset sent with seekBy, negated for back; seekTo sends its position as milliseconds
         * divided by 1000.0, so both are in the same unit.
         */
        private const val STEP = 10.0
        /**
         * Longest side, in pixels, of any art that fetch returns.
         */
        private const val ART_PX = 320
        private const val MAX_BYTES = 4 * 1024 * 1024 // caps the art download held in memory
        /**
         * These names serve both as session custom-action ids and as notification button names, so
         * onCustomAction and button match them the same way.
         */
        private const val BACK = "back10"
        private const val FORWARD = "forward10"
    }

    /**
     * May be null; takeDown and post then skip the notification work.
     */
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private var session: MediaSession? = null
    /**
     * Last snapshot, kept whether or not it was displayed; only clear resets it.
     */
    private var shown: MediaInfo? = null
    /**
     * Session callbacks run on this handler, and fetched art is posted back through it rather than
     * handled on the loader thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // While off screen the session and notification are taken down; the last snapshot
    // is shown again on return.
    var onScreen: Boolean = true
        set(value) {
            // Setting the same value again neither tears down nor reposts.
            if (field == value) return
            field = value
            if (!value) takeDown() else shown?.let(::show)
        }

    /**
     * Resolved on first fetch; if it throws, fetch simply sends no User-Agent header.
     */
    private val userAgent: String? by lazy {
        try {
            WebSettings.getDefaultUserAgent(context)
        } catch (_: Exception) {
            null
        }
    }

    // The last fetched art, cached by URL, and the URL currently being fetched.
    private var art: Pair<String, Bitmap?>? = null
    private var artLoading: String? = null
    /**
     * One thread, so fetches run one at a time in the order requested.
     */
    private val loader: ExecutorService = Executors.newSingleThreadExecutor()

    // Lock-screen buttons and headset keys; everything but pause and stop is ignored while off screen.
    private val callback = object : MediaSession.Callback() {
        override fun onPlay() { if (onScreen) heard("play", null, null) }
        override fun onPause() { heard("pause", null, null) }
        // The system gives milliseconds, e.g. 90500 becomes 90.5.
        override fun onSeekTo(pos: Long) { if (onScreen) heard("seekTo", pos / 1000.0, null) }
        override fun onRewind() { if (onScreen) heard("seekBy", null, -STEP) }
        override fun onFastForward() { if (onScreen) heard("seekBy", null, STEP) }
        override fun onSkipToNext() { if (onScreen) heard("next", null, null) }
        override fun onStop() { heard("stop", null, null) }
        // Only the two custom actions built in state arrive here; any other name falls through and
        // is ignored.
        override fun onCustomAction(action: String, extras: Bundle?) {
            if (!onScreen) return
            when (action) {
                BACK -> heard("seekBy", null, -STEP)
                FORWARD -> heard("seekBy", null, STEP)
            }
        }
    }

    fun show(info: MediaInfo) {
        shown = info
        if (!onScreen) return // noting the snapshot is enough; the onScreen setter replays it on return
        // A session exists only between the first show while on screen and the next takeDown; it
        // is then rebuilt with the same callback and launch intent.
        val s = session ?: MediaSession(context, "ELVODOR").also {
            it.setCallback(callback, main)
            it.setSessionActivity(openApp())
            session = it
        }
        // For a URL not yet cached this returns null, so metadata goes out without art and the
        // fetch result rebinds it later.
        val poster = posterFor(info.artwork)
        s.setMetadata(metadata(info, poster))
        s.setPlaybackState(state(info))
        if (!s.isActive) s.isActive = true
        post(s, info, poster)
    }

    /**
     * With the snapshot gone, returning on screen shows nothing.
     */
    fun clear() {
        shown = null
        takeDown()
    }

    // Removes the notification and session but keeps the last snapshot.
    private fun takeDown() {
        notifications?.cancel(NOTIFICATION_ID)
        // Released and dropped, so the next show builds a fresh session.
        session?.run {
            isActive = false
            release()
        }
        session = null
    }

    fun destroy() {
        clear()
        // Interrupts any running fetch; posterFor checks isShutdown before queueing more.
        loader.shutdownNow()
    }

    /**
     * Notification buttons arrive here by name and map to the same commands as the session
     * callback; unknown names are ignored.
     */
    fun button(name: String) {
        if (!onScreen) return
        when (name) {
            BACK -> heard("seekBy", null, -STEP)
            "next" -> heard("next", null, null)
            "play" -> heard("play", null, null)
            "pause" -> heard("pause", null, null)
            FORWARD -> heard("seekBy", null, STEP)
        }
    }

    private fun metadata(info: MediaInfo, poster: Bitmap?): MediaMetadata =
        MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, info.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, info.subtitle)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, info.title)
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, info.subtitle)
            .apply {
                // The duration is left out when it isn't known.
                val ms = PlayerRules.millis(info.duration)
                // A duration that converts to zero or less milliseconds leaves the key out.
                if (ms > 0) putLong(MediaMetadata.METADATA_KEY_DURATION, ms)
                if (poster != null) putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, poster)
            }
            .build()

    /**
     * The allowed actions depend on whether a duration is known, whether a next item exists and
     * onScreen; the elapsedRealtime stamp lets the system advance the position from the given
     * rate.
     */
    private fun state(info: MediaInfo): PlaybackState =
        PlaybackState.Builder()
            .setActions(PlayerRules.mediaActions(PlayerRules.millis(info.duration) > 0, info.next, onScreen))
            .setState(
                if (info.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                PlayerRules.millis(info.position),
                PlayerRules.mediaSpeed(info.playing, info.rate),
                SystemClock.elapsedRealtime(),
            )
            .apply {
                // Off screen the back and forward actions are left out.
                if (onScreen) {
                    addCustomAction(
                        PlaybackState.CustomAction.Builder(BACK, context.getString(R.string.player_back10), R.drawable.ic_player_back10).build(),
                    )
                    addCustomAction(
                        PlaybackState.CustomAction.Builder(FORWARD, context.getString(R.string.player_forward10), R.drawable.ic_player_forward10).build(),
                    )
                }
            }
            .build()

    private fun post(s: MediaSession, info: MediaInfo, poster: Bitmap?) {
        val manager = notifications ?: return
        // Created only when missing: low importance, no sound, no vibration, no badge, visible on
        // the lock screen.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW).apply {
                    description = context.getString(R.string.player_channel_about)
                    setShowBadge(false)
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
        }
        // Off screen the list stays empty; otherwise the order is back, play or pause, forward,
        // then next, which is what compact indexes 0 to 2 rely on.
        val buttons = mutableListOf<Notification.Action>()
        if (onScreen) {
            buttons.add(action(R.drawable.ic_player_back10, R.string.player_back10, BACK))
            buttons.add(
                if (info.playing) action(R.drawable.ic_player_pause, R.string.player_pause, "pause")
                else action(R.drawable.ic_player_play, R.string.player_play, "play"),
            )
            buttons.add(action(R.drawable.ic_player_forward10, R.string.player_forward10, FORWARD))
            if (info.next) buttons.add(action(R.drawable.ic_player_next, R.string.player_next, "next"))
        }
        val style = Notification.MediaStyle().setMediaSession(s.sessionToken)
        // The compact view shows three buttons, the play/pause slot in the middle.
        if (buttons.size >= 3) style.setShowActionsInCompactView(0, 1, 2)
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_elvodor)
            .setColor(context.getColor(R.color.elvodor_accent))
            .setContentTitle(info.title)
            .setContentText(info.subtitle)
            .setLargeIcon(poster)
            .setContentIntent(openApp())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setOngoing(info.playing && onScreen) // only pinned while playing on screen
            .setActions(*buttons.toTypedArray())
            .setStyle(style)
            .build()
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Notifications not permitted: the session above still works.
        }
    }

    private fun action(icon: Int, label: Int, name: String): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(context, icon),
            context.getString(label),
            PlayerPlugin.button(context, "media", name),
        ).build()

    private fun openApp(): PendingIntent {
        // Falls back to an empty intent if there is no launch intent; SINGLE_TOP reuses the
        // Activity already on top.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        val intent = launch.setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means the session and the notification share one
        // PendingIntent.
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // Returns the cached art for the URL, or starts fetching it off the main thread and
    // binds it to the session once it lands.
    private fun posterFor(url: String?): Bitmap? {
        // fetch below uses url!!, so this check is what has to rule out a null URL.
        if (!PlayerRules.artworkAllowed(url)) return null
        // One-entry cache; a cached null from a failed fetch is returned too, so that URL is not
        // tried again until another URL replaces it.
        art?.let { if (it.first == url) return it.second }
        // A repeat request while the same URL is in flight queues nothing.
        if (artLoading == url) return null
        artLoading = url
        if (loader.isShutdown) return null // destroyed; nothing left to draw on
        loader.execute {
            val bitmap = fetch(url!!)
            main.post {
                // Clears the marker only if no newer URL has taken its place.
                if (artLoading == url) artLoading = null
                art = url to bitmap
                // The session may have moved on during the fetch; bind only where the URL still stands.
                val info = shown ?: return@post
                val s = session ?: return@post
                // Binds only if the art loaded, the app is on screen and the current snapshot
                // still names this URL.
                if (bitmap != null && onScreen && info.artwork == url) {
                    s.setMetadata(metadata(info, bitmap))
                    post(s, info, bitmap)
                }
            }
        }
        return null
    }

    private fun fetch(url: String): Bitmap? {
        // If opening the connection fails, null is returned before the try, so there is nothing to
        // disconnect.
        val connection = try { URL(url).openConnection() as HttpURLConnection } catch (_: Exception) { return null }
        return try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            userAgent?.let { connection.setRequestProperty("User-Agent", it) }
            // Any status other than 200, redirects included, yields no art.
            if (connection.responseCode != 200) return null
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var tooBig = false
            connection.inputStream.use { input ->
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    // Stops as soon as the total passes MAX_BYTES, so at most one buffer beyond
                    // the cap is held.
                    if (out.size() > MAX_BYTES) {
                        tooBig = true
                        break
                    }
                }
            }
            if (tooBig) return null
            val bytes = out.toByteArray()
            // First pass reads only the bounds, to find the largest power-of-two sample that
            // still keeps the decode at or above ART_PX.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // E.g. 2000x1500: 2000/2=1000 and 2000/4=500 are at least 320, 2000/8=250 is not, so
            // sample is 4 and the decode is about 500x375.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ART_PX) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val longest = max(decoded.width, decoded.height)
            // Continuing the example: ratio 320/500=0.64 scales 500x375 to 320x240; an image whose
            // longest side is already at most 320 is returned as decoded.
            val ratio = ART_PX.toDouble() / longest
            if (longest <= ART_PX) decoded
            else Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path after the connection opened, including the early null returns.
            connection.disconnect()
        }
    }
}
