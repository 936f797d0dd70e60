package `fun`.elvodor.android

import android.os.Bundle
import android.webkit.WebView
import com.getcapacitor.BridgeActivity
import `fun`.elvodor.android.downloads.ElvodorWebViewClient
import `fun`.elvodor.android.downloads.DownloadsPlugin
import `fun`.elvodor.android.notices.NoticesPlugin
import `fun`.elvodor.android.update.UpdatePlugin

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super so the bridge picks them up when it starts.
        registerPlugin(HostPlugin::class.java)
        registerPlugin(SessionPlugin::class.java)
        registerPlugin(PlayerPlugin::class.java)
        registerPlugin(DownloadsPlugin::class.java)
        registerPlugin(NoticesPlugin::class.java)
        registerPlugin(UpdatePlugin::class.java)
        // On a restore, the notice that launched this Activity has already been handled.
        if (savedInstanceState != null) NoticesPlugin.openedAlready(intent)
        super.onCreate(savedInstanceState)
    }

    // Where the system WebView is too old, a notice screen is shown instead of the site.
    override fun load() {
        // On the early return super.load() never runs, so the bridge can stay null; keepRunning
        // takes a null WebView for that reason.
        val floor = WebViewFloor.below(this)
        if (floor != null) {
            WebViewFloor.show(this, floor)
            return
        }
        super.load()
        // Done after super.load(), which sets up the bridge and its WebView; when the bridge is
        // null nothing is replaced.
        bridge?.let { it.setWebViewClient(ElvodorWebViewClient(it)) }
    }

    // Pausing the Activity halts the WebView's timers; in picture-in-picture the page
    // has to keep running, so it is resumed again.
    override fun onPause() {
        super.onPause()
        if (isInPictureInPictureMode) keepRunning(bridge?.webView)
    }

    companion object {
        fun keepRunning(webView: WebView?) {
            if (webView == null) return
            webView.onResume()
            // resumeTimers applies to every WebView in the process, not just this one.
            webView.resumeTimers()
        }
    }
}
