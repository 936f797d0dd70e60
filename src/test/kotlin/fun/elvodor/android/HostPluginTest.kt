/*
 * Robolectric tests that drive the ElvodorHost plugin through a real MainActivity bridge. Each
 * call sends JSON options and collects the data or the error that the callback receives. The tests
 * check that a secret is kept in SecretBox only when it is remembered, that the device id repeats,
 * that info carries its keys, and that share and browse start the expected intents.
 */
package `fun`.elvodor.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The activity is built once per test on first use, and a missing bridge fails the test.
     */
    private val bridge by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge!! }

    /**
     * out!! throws if the callback has not run by the time bridge.call returns.
     */
    private fun call(method: String, options: String = "{}"): Pair<JSObject?, String?> {
        var out: Pair<JSObject?, String?>? = null
        bridge.call("ElvodorHost", method, options) { data, error -> out = data to error }
        return out!!
    }

    /**
     * first!! throws when the plugin answers with an error instead of data.
     */
    private fun ok(method: String, options: String) = call(method, options).first!!.getBoolean("ok")

    /**
     * opt gives null when the answer carries no value.
     */
    private fun secret() = call("secretGet").first!!.opt("value")

    @Test
    fun secretsAreRememberedHeldForNowOrForgotten() {
        val stored = SecretBox(app, "secret.bin")
        assertTrue(ok("secretSet", """{"value":"s1"}"""))
        assertEquals("s1", secret())
        assertEquals("s1", stored.read())

        // With remember false, the plugin still answers p1, but the file holds nothing, so the
        // earlier s1 is gone from it as well.
        assertTrue(ok("secretSet", """{"value":"p1","remember":false}"""))
        assertEquals("p1", secret())
        assertNull(stored.read())

        assertTrue(ok("secretSet", """{"value":"s2"}"""))
        // An empty value forgets both the secret held in memory and the stored one.
        assertTrue(ok("secretSet", """{"value":""}"""))
        assertNull(secret())
        assertNull(stored.read())
    }

    @Test
    fun deviceIdIsStable() {
        val id = call("deviceId").first!!.getString("id")
        assertTrue(id.isNotEmpty())
        assertEquals(id, call("deviceId").first!!.getString("id"))
    }

    @Test
    fun infoCarriesItsFields() {
        val info = call("info").first!!
        for (key in listOf("label", "model", "android", "sdk", "webview", "webviewProvider", "fontScale", "version", "build")) {
            assertTrue(key, info.has(key))
        }
    }

    @Test
    fun shareTakesOnlyHttpsLinks() {
        // An http link is refused with an error, and no activity is started.
        assertNotNull(call("share", """{"url":"http://elvodor.fun/a"}""").second)
        assertNull(shadowOf(app).nextStartedActivity)

        assertTrue(ok("share", """{"url":"https://elvodor.fun/a","title":"A"}"""))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://elvodor.fun/a", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("A", send.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun browseOpensAnotherBrowserWhenThereIsOne() {
        val url = """{"url":"https://elvodor.fun/a"}"""
        // With no other browser that can open the link, browse answers ok false.
        assertFalse(ok("browse", url))

        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Main" } }
        // Registers a browsable view handler in another package, so browse now has a browser to
        // hand the link to.
        shadowOf(app.packageManager).addResolveInfoForIntent(probe, browser)
        assertTrue(ok("browse", url))
        // The started intent must name that browser's package and carry the site link.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("org.browser", opened.`package`)
        assertEquals("https://elvodor.fun/a", opened.dataString)
    }
}
