package `fun`.elvodor.android.downloads

import android.content.Intent
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The Capacitor face of the download manager. Engine calls run on a background executor,
 * off the bridge thread.
 *
 *   - `load()` attaches the page channels; `handleOnStart` is "the app came to the front",
 *     which releases the [Engine] and kicks the service.
 *   - `notifyListeners("change", ...)` delivers the feed; `notifyListeners("resolve", ...)`
 *     asks the page to resolve a request, answered through `resolved`.
 *   - `activity?.intent` + `handleOnNewIntent` are how a notification tap finds the app:
 *     the notification carries `elvodor.open`, and the page receives `open` with the same
 *     `/library/downloads` path. The event is retained, so a cold-start open still reaches
 *     listeners that subscribe later.
 */
@CapacitorPlugin(
    name = "ElvodorDownloads",
    // POST_NOTIFICATIONS is a runtime permission on Android 13+; it is requested via `askNotify`.
    permissions = [
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"]),
    ],
)
class DownloadsPlugin : Plugin() {
    private lateinit var engine: Engine

    // Every engine call runs here, never on the bridge thread and never on main. The queue is
    // single-threaded so calls run one at a time, in order.
    private val work = Executors.newSingleThreadExecutor()

    // Whether the app is in the foreground; the page is only asked to resolve while it is.
    @Volatile private var front = true

    // Every change re-snapshots and pushes the whole state, so the UI never has to fold
    // deltas itself.
    private val changed: () -> Unit = {
        try {
            // Any failure here is dropped, so a bad snapshot never propagates into whatever code
            // reported the change.
            val snap = engine.snapshot().toString()
            notifyListeners("change", JSObject(snap))
        } catch (_: Exception) {}
    }

    override fun load() {
        // The engine must be assigned before `changed` is registered, because the listener reads
        // `engine` on every change.
        engine = Downloads.engine(context)
        Downloads.phone.listeners += changed

        Downloads.page.send = send@{ id, request ->
            // With the app in the background, or nobody listening, the request is refused.
            if (!front || !hasListeners("resolve")) return@send false
            notifyListeners(
                "resolve",
                JSObject()
                    .put("id", id)
                    .put("request", JSObject(request.toString())),
            )
            true
        }

        // A notification tap can cold-start the app: the launch intent is in `activity`, so
        // route it now rather than waiting for a new-intent event.
        opened(activity?.intent)

        // Leave background hold and bring the service up to date.
        engine.release()
        DownloadService.kick(context)
    }

    override fun handleOnStart() {
        front = true
        // App brought to the front: leave background hold and keep the service running.
        engine.release()
        DownloadService.kick(context)
    }

    override fun handleOnStop() {
        front = false
    }

    override fun handleOnNewIntent(intent: Intent?) {
        opened(intent)
    }

    override fun handleOnDestroy() {
        // Unhook before shutdown so the engine stops pushing changes and resolve requests into a
        // destroyed plugin.
        Downloads.phone.listeners -= changed
        Downloads.page.send = null
        // Calls already queued still run. Submissions after this are refused by the executor.
        work.shutdown()
    }

    /**
     * Forward a notification tap. Removes the extra so the same tap never routes twice.
     */
    private fun opened(intent: Intent?) {
        val target = intent?.getStringExtra("elvodor.open") ?: return
        // The extra is removed before the route check, so even an unrecognised value is consumed
        // once. A later `load()` on the same launch intent then finds nothing.
        intent.removeExtra("elvodor.open")
        // Only the downloads route is forwarded; any other value goes nowhere.
        if (target == "/library/downloads") {
            DownloadService.clearDone(context)
            // Finished downloads are cleared only when the tap actually routes to the downloads
            // page.
            notifyListeners("open", JSObject().put("path", target), /* retainUntilConsumed = */ true)
        }
    }

    private fun later(call: PluginCall, block: () -> JSObject?) = work.execute {
        try {
            // A block that returns null still resolves, with an empty object.
            call.resolve(block() ?: JSObject())
        } catch (e: Exception) {
            // An exception without a message is rejected as "error".
            call.reject(e.message ?: "error")
        }
    }

    /** A call's selector: concrete ids, or everything when the page set `all`. */
    private fun ids(call: PluginCall): List<String>? =
        if (call.getBoolean("all", false) == true) {
            // Null means every download. A missing `ids` array yields an empty list, not null, and
            // entries that are not strings are dropped.
            null
        } else {
            (call.getArray("ids") ?: JSArray()).let { array ->
                (0 until array.length())
                    .mapNotNull { array.opt(it) as? String }
            }
        }

    private fun kick() = DownloadService.kick(context)

    // Queue intents.

    @PluginMethod
    fun enqueue(call: PluginCall) {
        val request = call.getObject("request")
        // Rejected on the bridge thread, before anything is queued.
        if (request == null) { call.reject("request is required"); return }
        later(call) {
            // Round-tripped through a string so the engine gets a plain `JSONObject`.
            val added = engine.enqueue(JSONObject(request.toString()))
            kick()
            JSObject().put("added", added)
        }
    }

    @PluginMethod
    fun pause(call: PluginCall) = later(call) {
        engine.pause(ids(call))
        null
    }

    @PluginMethod
    fun resume(call: PluginCall) = later(call) {
        engine.resume(ids(call))
        kick()
        null
    }

    @PluginMethod
    fun remove(call: PluginCall) = later(call) {
        engine.remove(ids(call))
        null
    }

    @PluginMethod
    fun move(call: PluginCall) = later(call) {
        // A missing id becomes "" and a missing position becomes 0.
        engine.move(call.getString("id") ?: "", call.getInt("to") ?: 0)
        null
    }

    @PluginMethod
    fun first(call: PluginCall) = later(call) {
        engine.first(call.getString("id") ?: "")
        kick()
        null
    }

    // Queries and writes back.

    @PluginMethod
    fun snapshot(call: PluginCall) = later(call) {
        JSObject(engine.snapshot().toString())
    }

    @PluginMethod
    fun episode(call: PluginCall) = later(call) {
        val ep = engine.episode(
            call.getInt("animeId") ?: 0,
            call.getString("voiceKey") ?: "",
            call.getString("episodeId") ?: "",
        )
        // With no such episode the result is an empty object, with no `episode` key.
        JSObject().also { out -> if (ep != null) out.put("episode", JSObject(ep.toString())) }
    }

    @PluginMethod
    fun titles(call: PluginCall) = later(call) {
        JSObject().put("titles", JSArray(engine.titles().toString()))
    }

    @PluginMethod
    fun settings(call: PluginCall) = later(call) {
        JSObject(engine.settings().toString())
    }

    @PluginMethod
    fun setSettings(call: PluginCall) {
        // A missing patch is treated as empty. The call still kicks the service and returns the
        // full settings.
        val patch = call.getObject("patch") ?: JSObject()
        later(call) {
            val updated = engine.setSettings(JSONObject(patch.toString()))
            kick()
            JSObject(updated.toString())
        }
    }

    @PluginMethod
    fun setWatching(call: PluginCall) = later(call) {
        engine.setWatching(call.getBoolean("on", false) == true)
        null
    }

    @PluginMethod
    fun resolved(call: PluginCall) {
        // Answered on the calling thread, not on the worker.
        val id = call.getInt("id", -1) ?: -1
        // Kept off the single worker so the answer never waits in line behind queued engine calls.
        Downloads.page.answered(id, call.getObject("answer")?.let { JSONObject(it.toString()) } ?: JSONObject())
        call.resolve()
    }

    /**
     * The signed-in context. Rejected when the call data does not yield a usable context.
     */
    @PluginMethod
    fun context(call: PluginCall) {
        // Parsed on the bridge thread, so a bad context is rejected without touching the worker.
        val context = ApiContext.of(JSONObject(call.data.toString()))
        if (context == null) { call.reject("base and deviceId are required"); return }
        later(call) {
            Downloads.setContext(context)
            null
        }
    }

    /** Explicitly allow metered-network transfer. */
    @PluginMethod
    fun allowMobile(call: PluginCall) = later(call) {
        engine.allowMobile()
        kick()
        null
    }

    /** Wake the engine and catch the service up with what it settled. */
    @PluginMethod
    fun wake(call: PluginCall) = later(call) {
        engine.wake()
        kick()
        null
    }

    @PluginMethod
    fun signedOut(call: PluginCall) = later(call) {
        engine.signedOut()
        null
    }

    @PluginMethod
    fun notifyState(call: PluginCall) =
        call.resolve(JSObject().put("state", notifyWord()))

    /** Ask for the runtime permission, then report the resulting state. */
    @PluginMethod
    fun askNotify(call: PluginCall) {
        // Below API 33 there is nothing to request, and an already granted permission needs no
        // prompt.
        if (Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("state", notifyWord()))
        } else {
            requestPermissionForAlias("notifications", call, "notifyAsked")
        }
    }

    @PermissionCallback
    private fun notifyAsked(call: PluginCall) =
        call.resolve(JSObject().put("state", notifyWord()))

    private fun notifyWord(): String = when {
        // Pre-33 the runtime prompt does not exist; only the OS's own switch matters.
        Build.VERSION.SDK_INT < 33 -> if (DownloadService.canNotify(context)) "granted" else "denied"
        // Granted at runtime but blocked by the OS notification switch still reports "denied".
        getPermissionState("notifications") == PermissionState.GRANTED ->
            if (DownloadService.canNotify(context)) "granted" else "denied"
        // Any other state, such as not yet asked, reports "prompt".
        getPermissionState("notifications") == PermissionState.DENIED -> "denied"
        else -> "prompt"
    }

}
