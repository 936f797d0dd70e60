// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

/**
 * The activity that hosts the bridge: [load] shows a WebView, starts the registered plugins and
 * opens the local URL; lifecycle calls and permission answers are passed on to the plugins.
 */
open class BridgeActivity : Activity() {
    var bridge: Bridge? = null
        protected set

    private val registered = mutableListOf<Class<out Plugin>>()

    fun registerPlugin(type: Class<out Plugin>) {
        registered += type
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        load()
    }

    open fun load() {
        val webView = WebView(this)
        setContentView(webView)
        val bridge = Bridge(this, webView)
        this.bridge = bridge
        webView.webViewClient = BridgeWebViewClient(bridge)
        webView.webChromeClient = BridgeWebChromeClient(bridge)
        registered.forEach { bridge.add(it) }
        webView.loadUrl(bridge.localUrl)
    }

    private fun plugins(each: (Plugin) -> Unit) = bridge?.loaded?.forEach(each)

    override fun onStart() {
        super.onStart()
        plugins { it.handleOnStart() }
    }

    override fun onResume() {
        super.onResume()
        plugins { it.handleOnResume() }
    }

    override fun onPause() {
        super.onPause()
        plugins { it.handleOnPause() }
    }

    override fun onStop() {
        super.onStop()
        plugins { it.handleOnStop() }
    }

    override fun onDestroy() {
        plugins { it.handleOnDestroy() }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        plugins { it.handleOnNewIntent(intent) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        bridge?.permissionsAnswered(requestCode)
    }
}
