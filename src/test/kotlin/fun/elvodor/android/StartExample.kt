package `fun`.elvodor.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Android, under Robolectric, hosts MainActivity (created, started, resumed),
 * and this plays the web page's part: it asks ElvodorHost for `info` and `deviceId` through the
 * bridge and prints the answers. Not part of the test run; started by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge ?: return println("ELVODOR: the WebView is below the floor")
        for (method in listOf("info", "deviceId")) {
            bridge.call("ElvodorHost", method, "{}") { data, error ->
                println("ElvodorHost.$method -> ${data?.toString(2) ?: "rejected: $error"}")
            }
        }
    }
}
