package `fun`.elvodor.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * What plays, shown natively (PlayerMedia), and the buttons pressed there.
 *
 * show({ title, subtitle, artwork?, duration, position, playing, rate, next })
 *   → {}                            the media session and its notification
 * clear()
 *   → {}                            takes both down
 * event "media" { action, position?, offset? }
 *                                   play, pause, seekTo (position), seekBy (offset), next, stop
 */
@CapacitorPlugin(name = "ElvodorPlayer")
class PlayerPlugin : Plugin() {
    private lateinit var media: PlayerMedia

    // Hears the notification's buttons, sent by button() below.
    private val buttons =
        object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                intent.getStringExtra(NAME)?.let { media.button(it) }
            }
        }

    override fun load() {
        media = PlayerMedia(context) { action, position, offset ->
            notifyListeners(
                "media",
                JSObject().put("action", action).apply {
                    if (position != null) put("position", position)
                    if (offset != null) put("offset", offset)
                },
            )
        }
        ContextCompat.registerReceiver(
            context, buttons, IntentFilter(action(context, "media")), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    @PluginMethod
    fun show(call: PluginCall) {
        media.show(
            MediaInfo(
                title = call.getString("title") ?: "",
                subtitle = call.getString("subtitle") ?: "",
                artwork = call.getString("artwork"),
                duration = call.data.optDouble("duration", 0.0),
                position = call.data.optDouble("position", 0.0),
                playing = call.getBoolean("playing", false) ?: false,
                rate = call.data.optDouble("rate", 1.0),
                next = call.getBoolean("next", false) ?: false,
            ),
        )
        call.resolve()
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        media.clear()
        call.resolve()
    }

    override fun handleOnStart() {
        media.onScreen = true
    }

    override fun handleOnStop() {
        media.onScreen = false
    }

    override fun handleOnDestroy() {
        media.destroy()
        context.unregisterReceiver(buttons)
    }

    companion object {
        private const val NAME = "name"

        private fun action(context: Context, kind: String) = "${context.packageName}.player.$kind"

        /** An immutable broadcast to this package carrying the button's name; one request code a name. */
        fun button(context: Context, kind: String, name: String): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                name.hashCode(),
                Intent(action(context, kind)).setPackage(context.packageName).putExtra(NAME, name),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
