/*
 * Robolectric tests of how MainActivity starts. With a recent enough WebView it builds the bridge,
 * sets ElvodorWebViewClient, loads the local url and answers one call to each of six plugins. With
 * an older WebView user agent it shows a three-view column that points to the store instead. agent
 * clears WebViewFloor's cached user agent before such a launch and after every test. The last test
 * checks that a pause in picture-in-picture still resumes the WebView.
 */
package `fun`.elvodor.android

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import `fun`.elvodor.android.downloads.ElvodorWebViewClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun forgetAgent() = agent(null)

    /** WebViewFloor keeps the user agent it read once per process; each test reads it anew. */
    private fun agent(value: String?) {
        // Reflection nulls the object's private agent field, so the next launch reads the shadowed
        // default user agent again.
        WebViewFloor::class.java.getDeclaredField("agent").apply { isAccessible = true }.set(WebViewFloor, null)
        if (value != null) ShadowWebSettings.setDefaultUserAgent(value)
    }

    @Test
    fun launchLoadsTheSixPluginsAndTheSiteThroughTheOwnClient() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge!!
        val web = shadowOf(bridge.webView)
        assertTrue(web.webViewClient is ElvodorWebViewClient)
        assertEquals(bridge.localUrl, web.lastLoadedUrl)
        val calls = mapOf(
            "ElvodorHost" to "deviceId", "ElvodorSession" to "get", "ElvodorPlayer" to "clear",
            "ElvodorDownloads" to "settings", "ElvodorNotices" to "state", "ElvodorUpdate" to "status",
        )
        for ((plugin, method) in calls) {
            // A blocking queue lets the callback answer on any thread, and poll waits up to five
            // seconds for it.
            val answer = java.util.concurrent.LinkedBlockingQueue<String>()
            // An error becomes the answer text, so a failing plugin shows its message in the
            // assertion.
            bridge.call(plugin, method, "{}") { _, e -> answer.add(e ?: "ok") }
            assertEquals("$plugin.$method", "ok", answer.poll(5, java.util.concurrent.TimeUnit.SECONDS))
        }
    }

    @Test
    fun anOldWebViewGetsTheUpdateScreenAndANewOneTheSite() {
        // An agent reporting version 100 must get the update screen, while the 111 agent further
        // down gets the site.
        agent("Mozilla/5.0 (Linux; Android 10; wv) AppleWebKit/537.36 Chrome/100.0.4896.127 Mobile Safari/537.36")
        val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No bridge is built while the update screen is showing.
        assertNull(old.bridge)
        // The screen is expected as the content view's first child: a column holding a title, a
        // body and a button, in that order.
        val column = old.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        assertEquals(old.getString(R.string.floor_title), (column.getChildAt(0) as TextView).text)
        val body = (column.getChildAt(1) as TextView).text.toString()
        assertTrue(body, "111" in body && "100.0.4896.127" in body)
        (column.getChildAt(2) as Button).performClick()
        // Pressing the button opens a view intent whose data names the system WebView package.
        val store = shadowOf(old).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.contains("com.google.android.webview"))

        agent("Mozilla/5.0 (Linux; Android 10; wv) AppleWebKit/537.36 Chrome/111.0.5563.57 Mobile Safari/537.36")
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(fresh.bridge!!.localUrl, shadowOf(fresh.bridge!!.webView).lastLoadedUrl)
    }

    @Test
    fun pausingInPictureInPictureKeepsTheWebViewRunning() {
        val flat = Robolectric.buildActivity(MainActivity::class.java).setup()
        // An ordinary pause never calls the WebView's onResume.
        flat.pause()
        assertFalse(shadowOf(flat.get().bridge!!.webView).wasOnResumeCalled())

        val pip = Robolectric.buildActivity(MainActivity::class.java).setup()
        pip.get().enterPictureInPictureMode()
        pip.pause()
        // In picture-in-picture, onResume is called on the WebView during the pause, which keeps
        // it running.
        assertTrue(shadowOf(pip.get().bridge!!.webView).wasOnResumeCalled())
    }
}
