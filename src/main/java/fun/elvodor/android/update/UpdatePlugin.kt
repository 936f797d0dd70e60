package `fun`.elvodor.android.update

import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors

/**
 * `ElvodorUpdate` — the whole API the loader sees.
 *
 * The state methods answer with the complete `State`, once, as the answer to
 * the call. Besides that the plugin speaks alone: `notifyListeners("state", …)`
 * on every change the engine makes.
 */
@CapacitorPlugin(name = "ElvodorUpdate")
class UpdatePlugin : Plugin() {
    /**
     * One daemon thread runs check, download and install in order, never two at once.
     */
    private val work = Executors.newSingleThreadExecutor { r ->
        Thread(r, "elvodor-update").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private val updater by lazy { Updates.get(context) }
    private var stop: (() -> Unit)? = null
    @Volatile private var askedAt = 0L

    private val again = object : Runnable {
        override fun run() {
            ask()
            // Reposting itself repeats the check every 21,600,000 ms until handleOnDestroy removes
            // it.
            main.postDelayed(this, Updater.CHECK_EVERY_MS)
        }
    }

    private fun allowed(): Boolean = Installer.allowed(context)

    private fun now(): JSObject = JSObject.fromJSONObject(StateJson.of(updater.state, allowed()))

    override fun load() {
        stop = updater.listen { s ->
            notifyListeners("state", JSObject.fromJSONObject(StateJson.of(s, allowed())))
        }
        // Checks right away, then every six hours.
        main.post(again)
    }

    @PluginMethod fun status(call: PluginCall) = call.resolve(now())

    @PluginMethod
    fun check(call: PluginCall) = work.execute {
        updater.check()
        // Answers only after the check finishes, so the reply carries its result.
        call.resolve(now())
    }

    @PluginMethod
    fun download(call: PluginCall) {
        // The answer goes back first; the download then runs on the worker.
        call.resolve(now())
        work.execute { updater.download() }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        // Runs on the calling thread, not the worker, so it is not queued behind a running
        // download.
        updater.cancel()
        call.resolve(now())
    }

    /** Hands the file to the system installer. It never installs anything itself. */
    @PluginMethod
    fun install(call: PluginCall) {
        // Without install permission the call just answers with the current state, canInstall
        // false.
        if (!allowed()) return call.resolve(now())
        work.execute {
            val f = updater.state.feed
            val file = updater.ready()
            if (f == null || file == null) return@execute call.resolve(now())
            // The last gate, right here: the exact bytes about to be handed to
            // the system are the bytes from the manifest, or they get no name.
            if (!updater.matches(file, f)) {
                updater.installed(Fail.CHECKSUM)
                return@execute call.resolve(now())
            }
            updater.installing()
            // A refused hand-off marks INSTALL failure; otherwise the phase stays INSTALLING.
            if (!Installer.install(context, file)) updater.installed(Fail.INSTALL)
            call.resolve(now())
        }
    }

    @PluginMethod
    fun allowInstalls(call: PluginCall) {
        call.resolve(JSObject().put("opened", Installer.openAllowPage(context)))
    }

    override fun handleOnResume() {
        super.handleOnResume()
        notifyListeners("state", now())
        // Still INSTALLING on resume: let the updater settle after a quiet moment.
        if (updater.state.phase == Phase.INSTALLING) {
            main.postDelayed({ updater.installQuiet() }, QUIET_MS)
        }
        // Check again when the last check is more than six hours old.
        if (askedAt > 0 && System.currentTimeMillis() - askedAt > Updater.CHECK_EVERY_MS) ask()
    }

    private fun ask() {
        // Stamped when queued, not when done. While it stays 0, resume never checks.
        askedAt = System.currentTimeMillis()
        work.execute { updater.check() }
    }

    override fun handleOnDestroy() {
        // Ends the six-hour loop before dropping the state listener.
        main.removeCallbacks(again)
        stop?.invoke()
        stop = null
        work.shutdown()
        super.handleOnDestroy()
    }

    companion object {
        private const val QUIET_MS = 4_000L
    }
}
