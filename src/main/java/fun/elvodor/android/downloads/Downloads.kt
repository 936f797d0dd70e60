package `fun`.elvodor.android.downloads

import android.content.Context
import android.webkit.WebSettings

import `fun`.elvodor.android.HttpTransport
import `fun`.elvodor.android.Sessions

import java.io.File

// process-wide holder of the download engine and its API context
object Downloads {

  @Volatile private var engine: Engine? = null
  @Volatile private var context: ApiContext? = null
  private lateinit var meta: File

  // asked first when resolving, before the API
  val page = PageLink()

  lateinit var phone: Phone
    private set

  fun engine(c: Context): Engine {
    engine?.let { return it }
    // Checked again under the lock, so two racing callers still build only one engine.
    return synchronized(this) {
      engine ?: build(c.applicationContext).also { engine = it }
    }
  }

  private fun build(app: Context): Engine {
    // meta is set only here, so setContext() before the first engine() call throws on the
    // uninitialized meta.
    meta = File(app.filesDir, "downloads-meta")
    context = ApiContext.of(Store.readJson(File(meta, "api.json")))
    phone = Phone(app)

    // The user agent is read on first use; it is null if WebView can't supply it.
    val ua = lazy { try { WebSettings.getDefaultUserAgent(app) } catch (_: Exception) { null } }
    val fetcher = HttpFetcher({ ua.value })

    val fast = HttpTransport(app, 12_000)
    val slow = HttpTransport(app, 30_000)
    val alive = Sessions.of(app)
    val resolver = ApiResolver(
      context = { context },
      alive,
      Poster { url, body, headers, ms ->
        // short timeouts use the fast transport, longer ones the slow one
        val t = if (ms <= 12_000) fast else slow
        t.post(url, body, headers)
      },
      allowedBase = { Sessions.allowedBase(it, false) },
    )

    val first = Resolver { ask, stop ->
      page.resolve(ask, stop) ?: resolver.resolve(ask, stop)
    }

    return Engine(File(app.filesDir, "downloads"), meta, fetcher, first, phone)
      .also {
        // phone follows the engine before start(), and is assigned before the engine exists.
        phone.follow(it)
        it.start()
      }
  }

  // keeps the API context and stores it for later starts
  fun setContext(c: ApiContext) {
    context = c
    Store.writeJson(File(meta, "api.json"), c.json())
  }
}
