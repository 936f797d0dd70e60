package `fun`.elvodor.android.downloads

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CountDownLatch

// Robolectric keeps objects between tests while each test has a new app: the next engine is built anew.
internal fun freshDownloads() {
    val field = Downloads::class.java.getDeclaredField("engine").apply { isAccessible = true }
    (field.get(null) as Engine?)?.close()
    field.set(null, null)
    Downloads.page.send = null
}

// The phone's default network as Phone reads it.
internal fun network(internet: Boolean, metered: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

internal fun until(ms: Long = 10_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

// The page's call: waits for the answer, fails on a rejection.
internal fun Bridge.ask(method: String, options: Any = "{}", plugin: String = "ElvodorDownloads"): JSObject {
    var data: JSObject? = null
    var error: String? = null
    val done = CountDownLatch(1)
    call(plugin, method, options.toString()) { d, e -> data = d; error = e; done.countDown() }
    until { done.count == 0L }
    return data ?: throw AssertionError(error)
}

// A request of episodes of one Kodik voice of the stub server's title 1001.
internal fun kodik(vararg ids: String): JSONObject = JSONObject()
    .put("title", JSONObject().put("animeId", 1001).put("slug", "sky-harbor").put("title", "Небесная гавань"))
    .put("voice", JSONObject().put("key", VOICE).put("name", "AniDub"))
    .put("episodes", JSONArray(ids.mapIndexed { i, id ->
        JSONObject().put("id", id).put("number", "${i + 1}").put("ordinal", i + 1).put("order", i + 1)
            .put("iframeUrl", "//kodik.example/seria/1001/0/${i + 1}/720p")
    }))

internal const val VOICE = "kodik::AniDub"
