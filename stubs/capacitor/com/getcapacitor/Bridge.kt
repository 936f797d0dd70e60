// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException

/**
 * Joins the activity, its WebView and the loaded plugins. [call] and [addListener] are the
 * page's side: what the page's script would reach through the WebView.
 */
class Bridge(val activity: Activity, val webView: WebView) {
    val context: Context get() = activity
    val host = "localhost"
    val localUrl = "https://$host"

    private val plugins = LinkedHashMap<String, Plugin>()
    private val webViewListeners = mutableListOf<WebViewListener>()
    private val waiting = HashMap<Int, () -> Unit>()
    private var nextCode = 1

    internal val loaded: List<Plugin> get() = synchronized(plugins) { plugins.values.toList() }

    /** Creates the plugin, names it by its @CapacitorPlugin, hands it this bridge and loads it. */
    internal fun add(type: Class<out Plugin>) {
        val name = type.getAnnotation(CapacitorPlugin::class.java)?.name ?: type.simpleName
        val plugin = type.getDeclaredConstructor().newInstance()
        plugin.bridge = this
        synchronized(plugins) { plugins[name] = plugin }
        plugin.load()
    }

    fun addWebViewListener(listener: WebViewListener) {
        synchronized(webViewListeners) { webViewListeners += listener }
    }

    fun setWebViewClient(client: BridgeWebViewClient) {
        webView.webViewClient = client
    }

    internal fun pageStarted(view: WebView) =
        synchronized(webViewListeners) { webViewListeners.toList() }.forEach { it.onPageStarted(view) }

    /**
     * Calls [methodName] (a @PluginMethod) of the plugin named [pluginName] with the JSON
     * [options], on the calling thread. Resolve answers `callback(data, null)`, reject or a
     * thrown exception `callback(null, message)`.
     */
    fun call(
        pluginName: String,
        methodName: String,
        options: String,
        callback: (data: JSObject?, error: String?) -> Unit,
    ) {
        val plugin = synchronized(plugins) { plugins[pluginName] }
        val method = plugin?.javaClass?.methods?.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        }
        if (method == null) {
            callback(null, "$pluginName.$methodName() is not implemented")
            return
        }
        val call = PluginCall(JSObject(options), callback)
        try {
            method.invoke(plugin, call)
        } catch (e: InvocationTargetException) {
            call.reject(e.targetException.message ?: e.targetException.toString())
        }
    }

    /** Subscribes the page to [eventName] of the plugin named [pluginName]; unknown plugins are ignored. */
    fun addListener(pluginName: String, eventName: String, listener: (JSObject) -> Unit) {
        synchronized(plugins) { plugins[pluginName] }?.addListener(eventName, listener)
    }

    internal fun ask(plugin: Plugin, alias: String, strings: Array<String>, call: PluginCall, callbackName: String) {
        val code = synchronized(waiting) {
            val code = nextCode++
            waiting[code] = { plugin.permissionAnswered(alias, call, callbackName) }
            code
        }
        activity.requestPermissions(strings, code)
    }

    internal fun permissionsAnswered(code: Int) {
        synchronized(waiting) { waiting.remove(code) }?.invoke()
    }
}

/** Told about the bridge WebView's page starts. */
open class WebViewListener {
    open fun onPageStarted(webView: WebView) {}
}

/** The bridge's WebViewClient: tells every WebViewListener when a page starts. */
open class BridgeWebViewClient(private val bridge: Bridge) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        bridge.pageStarted(view)
    }
}

/** The bridge's WebChromeClient. */
open class BridgeWebChromeClient(val bridge: Bridge) : WebChromeClient()
