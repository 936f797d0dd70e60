/*
 * Handles WebView requests on the bridge's own host whose path starts with DownloadsServer.PREFIX:
 * DownloadsServer answers them using the downloads engine for the view's context. Every other
 * request keeps the Capacitor behaviour of the superclass.
 */
package `fun`.elvodor.android.downloads

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

// Serves download requests on the bridge host through DownloadsServer; everything else goes to
// the Capacitor client.
class ElvodorWebViewClient(private val bridge: Bridge) : BridgeWebViewClient(bridge) {

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url
        // The host is compared case-insensitively, and a null path is treated as an empty string.
        if (url.host.equals(bridge.host, ignoreCase = true) &&
            (url.path ?: "").startsWith(DownloadsServer.PREFIX)
        ) {
            return DownloadsServer.serve(Downloads.engine(view.context), request)
        }
        return super.shouldInterceptRequest(view, request)
    }
}
