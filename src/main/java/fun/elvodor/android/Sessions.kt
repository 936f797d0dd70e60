package `fun`.elvodor.android

import android.content.Context

/** Process-wide session registry. */
object Sessions {

    const val API = "https://api.anime.example/elvodor/v1"

    @Volatile private var one: Session? = null

    fun of(context: Context): Session =
        one ?: synchronized(this) {
            one ?: Session(
                store = SecretBox(context.applicationContext, "session.bin"),
                transport = HttpTransport(context.applicationContext),
                allowedBase = { base -> allowedBase(base, false) },
            ).also { one = it }
        }

    // The production base always passes; with debug on, any HTTPS base or a local HTTP one
    // passes too.
    fun allowedBase(base: String, debug: Boolean): Boolean {
        if (base.trimEnd(*charArrayOf()) == API) return true
        if (!debug) return false
        return base.startsWith("https://") || LOCAL.containsMatchIn(base)
    }

    // 10.0.2.2 is the emulator's host alias.
    private val LOCAL = Regex("^http://(127\\.0\\.0\\.1|localhost|10\\.0\\.2\\.2)(:\\d+)?/")
}
