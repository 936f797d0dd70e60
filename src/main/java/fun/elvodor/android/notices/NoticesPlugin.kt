package `fun`.elvodor.android.notices

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import `fun`.elvodor.android.BuildConfig
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@CapacitorPlugin(name = "ElvodorNotices")
class NoticesPlugin : Plugin() {

    /**
     * One thread runs every call in arrival order, so follow, pulseKey and signedOut never
     * overlap.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()

    // Created lazily on first use.
    private val check: NoticeCheck by lazy { NoticeJob.check(context) }

    companion object {
        // True while the activity is in the foreground.
        @Volatile
        var inFront: Boolean = false
            /**
             * Only this plugin's lifecycle hooks change it; other code can only read it.
             */
            private set

        // UsageStatsManager.STANDBY_BUCKET_RESTRICTED
        private const val RESTRICTED = 45

        /**
         * Anchored at the start and ending in a slash, so hosts that merely begin with elvodor.fun
         * do not match.
         */
        private val LINK = Regex("^https://elvodor\\.fun/")

        // A 43-character base64url key.
        private val KEY = Regex("^[A-Za-z0-9_-]{43}$")

        /**
         * Clears the notice extras, and the link of a VIEW intent, so the
         * intent is not handled again as a fresh open.
         */
        fun openedAlready(intent: Intent?) {
            if (intent == null) return
            intent.removeExtra("elvodor.notice")
            intent.removeExtra("elvodor.notice.tag")
            if (intent.action == Intent.ACTION_VIEW) intent.data = null
        }
    }

    // Handles the intent that started the activity; the extras are cleared on
    // the first read, so it is not reported twice.
    override fun load() = opened(activity?.intent)
    override fun handleOnNewIntent(intent: Intent?) = opened(intent)
    override fun handleOnResume() {
        inFront = true
    }
    override fun handleOnPause() {
        inFront = false
    }

    override fun handleOnDestroy() {
        inFront = false
        work.shutdown()
    }

    private fun opened(intent: Intent?) {
        if (intent == null) return
        // Intents relaunched from recents carry this flag and are not
        // reported again.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return

        intent.getStringExtra("elvodor.notice")?.let { data ->
            val tag = intent.getStringExtra("elvodor.notice.tag")
            // Removed before parsing, so a payload that fails to parse is not retried either.
            intent.removeExtra("elvodor.notice")
            intent.removeExtra("elvodor.notice.tag")
            // Dismiss the notification that was tapped.
            if (tag != null) {
                // Cancelled by the tag and the same id the notice was posted with; a failure here
                // does not stop the open event.
                runCatching { NotificationManagerCompat.from(context).cancel(tag, AndroidShade.ID) }
            }
            // Anything that does not parse as an object is ignored.
            val notice = runCatching { JSObject(data) }.getOrNull() ?: return
            // Kept until a listener takes it, so an open from a cold start still reaches the page
            // once it subscribes.
            notifyListeners("open", JSObject().put("notice", notice), true)
            return
        }

        // Links to the site opened from outside the app.
        val data = intent.dataString
        // Links longer than 2048 characters are not reported.
        if (intent.action == Intent.ACTION_VIEW
            && data != null
            && LINK.containsMatchIn(data)
            && data.length <= 2048
        ) {
            // Clear the link so it is not reported again.
            intent.data = null
            notifyListeners("open", JSObject().put("url", data), true)
        }
    }

    /**
     * Runs the block on the worker thread; a null result resolves with an empty object, and an
     * exception without a message rejects as "error".
     */
    private fun later(call: PluginCall, block: () -> JSObject?) {
        work.execute {
            try {
                call.resolve(block() ?: JSObject())
            } catch (e: Exception) {
                call.reject(e.message ?: "error")
            }
        }
    }

    private fun json(call: PluginCall) = JSONObject(call.data.toString())

    @PluginMethod
    fun follow(call: PluginCall) {
        later(call) {
            val data = json(call)
            // Checked before anything is stored, so a bad call leaves the saved follow unchanged.
            if (data.opt("account") !is String) throw IllegalArgumentException("account is required")
            check.setFollow(data)
            NoticeJob.schedule(context)
            null
        }
    }

    @PluginMethod
    fun settings(call: PluginCall) {
        later(call) {
            check.setSettings(json(call))
            null
        }
    }

    @PluginMethod
    fun pulseKey(call: PluginCall) {
        later(call) {
            val data = json(call)
            // A missing key clears the stored one.
            val key = data.opt("key")
            if (key !is String) {
                check.setKey(null)
            } else {
                // Validated before it replaces the stored key.
                if (!KEY.matches(key) || data.opt("account") !is String || data.opt("base") !is String) {
                    throw IllegalArgumentException("key, account and base are required")
                }
                check.setKey(data)
                NoticeJob.schedule(context)
            }
            null
        }
    }

    @PluginMethod
    fun signedOut(call: PluginCall) {
        later(call) {
            NoticeJob.cancel(context)
            check.forget()
            null
        }
    }

    @PluginMethod
    fun state(call: PluginCall) {
        later(call) {
            val state = check.status(NoticeJob.scheduled(context))
            if (Build.VERSION.SDK_INT >= 28) {
                val usage = context.getSystemService(UsageStatsManager::class.java)
                // Buckets rise as limits tighten; at the restricted bucket or above, checks can
                // run late. A missing manager counts as not restricted.
                if ((usage?.appStandbyBucket ?: 0) >= RESTRICTED) state.put("late", true)
            }
            // Copied through a string to turn the JSONObject into a JSObject.
            JSObject(state.put("debug", BuildConfig.DEBUG).toString())
        }
    }

    @PluginMethod
    fun openSystem(call: PluginCall) {
        val page = call.getString("page")
        val pkg = context.packageName
        val packageUri = Uri.fromParts("package", pkg, null)

        // A missing or unknown page opens the app details page.
        val primary = when (page) {
            // The app's notification settings page.
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        }

        fun openFallback(): Boolean = try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (e: Exception) {
            false
        }

        try {
            activity.startActivity(primary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // ok is false only when both pages fail to open.
            call.resolve(JSObject().put("ok", true))
        } catch (e: Exception) {
            // Fall back to the app details page.
            call.resolve(JSObject().put("ok", openFallback()))
        }
    }

    @PluginMethod
    fun runNow(call: PluginCall) {
        // Runs a check at once; debug builds only.
        if (!BuildConfig.DEBUG) return call.reject("debug builds only")
        // A missing dryRun counts as false.
        val dryRun = call.getBoolean("dryRun", false) == true
        later(call) {
            val summary = check.run(dryRun)
            JSObject().put("titles", summary.titles).put("told", summary.told)
                .put("posted", summary.posted).put("queued", summary.queued).put("pulse", summary.pulse)
        }
    }
}
