package `fun`.elvodor.android

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The native methods ELVODOR's web code can call on Android.
 *
 * secretGet()
 *   → { value? }                    the held or remembered secret, or nothing
 * secretSet({ value?, remember? })
 *   → { ok }                        stores the value on the device; an empty
 *                                   value forgets it. With remember:false the
 *                                   value is held in process only and any
 *                                   stored one is forgotten.
 * deviceId()
 *   → { id? }                       stable per-install identifier
 * info()
 *   → { label, model, android, sdk, webview, webviewProvider, fontScale, version, build }
 *                                   device, WebView and app details
 * share({ url, title? })
 *   → { ok }                        the share sheet for an https link
 * browse({ url })
 *   → { ok }                        opens an https link in an external browser
 */
@CapacitorPlugin(name = "ElvodorHost")
class HostPlugin :
    Plugin() {
    /** A secret held for this process only, never written to storage. */
    @Volatile
    private var forNow: String? = null

    /** On-device secret storage, opened on the first call that needs it. */
    private val box by lazy { SecretBox(context, "secret.bin") }

    override fun load() {
        // The script's origin rule is the bridge's local URL, so the scale only reaches the app's
        // own pages.
        FontScale.apply(bridge.webView, fontScale(), bridge.localUrl)
        ElvodorChromeClient.install(bridge)
    }

    private fun fontScale(): Float = context.resources.configuration.fontScale

    @PluginMethod
    fun info(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("label", label())
                .put("model", Build.MODEL ?: "")
                .put("android", Build.VERSION.RELEASE ?: "")
                .put("sdk", Build.VERSION.SDK_INT)
                .put("webview", WebViewFloor.version(context))
                .put("webviewProvider", WebViewFloor.providerName())
                .put("fontScale", FontScale.clean(fontScale()).toDouble())
                .put("version", "2.2.0")
                .put("build", 2020000),
        )
    }

    @PluginMethod
    fun deviceId(call: PluginCall) {
        val out = JSObject()
        DeviceId.get(context)?.let { out.put("id", it) }
        call.resolve(out)
    }

    @PluginMethod
    fun secretGet(call: PluginCall) {
        // A process-only secret takes precedence over the stored one.
        val value = forNow ?: box.read()
        call.resolve(JSObject().apply { if (value != null) put("value", value) })
    }

    @PluginMethod
    fun secretSet(call: PluginCall) {
        val value = call.getString("value")
        // A missing remember flag means true.
        val remember = call.getBoolean("remember", true) ?: true
        val ok =
            if (value != null && !remember) {
                forNow = value
                box.write(null) // forget a previously remembered secret, if any
                true
            } else {
                forNow = null
                // ok is whatever the storage write reports.
                box.write(value) // persist (or forget)
            }
        call.resolve(JSObject().put("ok", ok))
    }

    /**
     * `Intent.ACTION_SEND` with `text/plain` — the URL travels as the
     * WebView produced it, never rewritten or re-encoded here.
     */
    @PluginMethod
    fun share(call: PluginCall) {
        val url = call.getString("url") ?: ""
        // The title is capped at 200 characters. An empty title adds no extras.
        val title = (call.getString("title") ?: "").take(200)
        // Only https links of bounded length are shared.
        if (!url.startsWith("https://") || url.length > 2048) {
            call.reject("an https link is required")
            return
        }
        val intent =
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        if (title.isNotEmpty()) intent.putExtra(Intent.EXTRA_TITLE, title).putExtra(Intent.EXTRA_SUBJECT, title)
        try {
            activity.startActivity(
                Intent.createChooser(intent, "Поделиться"),
            )
            // Truthfully "handed to the OS", never "the user shared".
            call.resolve(JSObject().put("ok", true))
        } catch (_: Exception) {
            // A launch failure resolves ok:false instead of rejecting. The page can tell bad input
            // (rejected) apart from a sheet that could not open.
            call.resolve(JSObject().put("ok", false))
        }
    }

    /** Opens an https link in an external browser app, never in this app. */
    @PluginMethod
    fun browse(call: PluginCall) {
        val url = call.getString("url") ?: ""
        if (!url.startsWith("https://") || url.length > 2048) {
            call.reject("an https link is required")
            return
        }
        val browser = browser()
        // No browser other than this app: ok:false, not a rejection.
        if (browser == null) {
            call.resolve(JSObject().put("ok", false))
            return
        }
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(browser),
            )
            // Truthfully "handed to Android", never claiming the user opened it.
            call.resolve(JSObject().put("ok", true))
        } catch (_: Exception) {
            call.resolve(JSObject().put("ok", false))
        }
    }

    private fun browser(): String? {
        val pm = context.packageManager
        val probe =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
        val own = context.packageName
        val defaultWebBrowser =
            pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo
                ?.packageName
        // With no default set, resolution lands on the system chooser in package "android". That
        // result and this app are not usable defaults.
        if (defaultWebBrowser != null && defaultWebBrowser != own && defaultWebBrowser != "android") {
            return defaultWebBrowser
        }

        // No usable default: take the first handler of the probe that isn't this app.
        val candidates =
            pm.queryIntentActivities(probe, 0).map { it.activityInfo.packageName }
        // Null when there is no handler or this app is the only one.
        return candidates.firstOrNull { it != own }
    }

    companion object {
        /** What this install calls itself: the brand, plus the device model when known. */
        fun label(): String {
            val model = (Build.MODEL ?: "").trim()
            // A missing or blank model gives the brand alone.
            if (model.isEmpty()) return "ELVODOR для Android"
            return "ELVODOR для Android · $model"
        }
    }
}
