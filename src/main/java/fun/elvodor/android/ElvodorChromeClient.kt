package `fun`.elvodor.android

import android.graphics.Bitmap
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient
import com.getcapacitor.WebViewListener

/**
 * Gives ELVODOR its own fallback for `<video poster>`.
 *
 * System WebView asks `WebChromeClient` for a default poster when a video has
 * none, so this client answers that request with the app's own bitmap.
 */
class ElvodorChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge) {
    override fun getDefaultVideoPoster(): Bitmap? = VideoPoster.bitmap()

    companion object {
        fun install(bridge: Bridge) {
            // One instance is reused on every page start, so the identity check below compares
            // against this exact object.
            val client = ElvodorChromeClient(bridge)

            // Whenever a page starts, put our client back in place if the
            // WebView is using a different one.
            bridge.addWebViewListener(
                object : WebViewListener() {
                    override fun onPageStarted(webView: WebView) {
                        // Reference comparison: the client is reassigned only when a different
                        // object is installed, not on every page start.
                        if (webView.webChromeClient !== client) {
                            webView.webChromeClient = client
                        }
                    }
                }
            )
        }
    }
}
