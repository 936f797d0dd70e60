/*
 * Turns a State plus the install permission into one JSON object, with the channel fixed and the
 * version and build coming from defaults unless passed.
 */
package `fun`.elvodor.android.update

import org.json.JSONObject

/** The single object that crosses the JS bridge, whole, every time. */
object StateJson {
    fun of(
        s: State,
        canInstall: Boolean,
        version: String = "2.2.0",
        build: Int = 2020000,
    ): JSONObject {
        // The progress fields go out under the keys done, total and need, not under their State
        // names.
        val o = JSONObject()
            .put("channel", "site")
            .put("version", version)
            .put("build", build)
            .put("phase", s.phase.word)
            .put("done", s.downloaded)
            .put("total", s.total)
            .put("need", s.shortfall)
            .put("canInstall", canInstall)
        // The keys checkedAt, error and available are left out when their State values are null.
        s.checkedAt?.let { o.put("checkedAt", it) }
        s.fail?.let { o.put("error", it.word) }
        s.feed?.let { f ->
            o.put("available", JSONObject()
                .put("version", f.version)
                .put("versionCode", f.versionCode)
                .put("size", f.size)
                .put("minSdk", f.minSdk)
                .apply { f.publishedAt?.let { put("publishedAt", it) } })
        }
        return o
    }
}
