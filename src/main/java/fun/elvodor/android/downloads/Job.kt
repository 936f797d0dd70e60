/*
 * Holds the state of one download job and converts it to and from JSON. view builds the public
 * object, json adds the storage-only fields on top of it, and of reverses json for a stored row.
 * Nullable fields are written as JSONObject.NULL, so their keys stay present with a null value. of
 * reads back every field except waiting, which always restarts as null.
 */
package `fun`.elvodor.android.downloads

import org.json.JSONObject

// One download job. `view` is the public JSON form; `json` adds the
// remaining fields for the stored form.
data class Job(
    val id: String,
    val animeId: Int,
    val slug: String,
    val title: String,
    val voiceKey: String,
    val voiceName: String,
    val source: String,
    var auto: Boolean,
    var track: String,
    val episodeId: String,
    val number: String,
    val order: Double,
    val ordinal: Int,
    val iframeUrl: String,
    var duration: Double,
    val asked: Int,
    val dir: String,
    val addedAt: Long,
    var state: String = "queued",
    var waiting: String? = null,
    var error: String? = null,
    var quality: Int? = null,
    var bytes: Long = 0,
    var done: Int = 0,
    var total: Int = 0,
    var finishedAt: Long? = null,
) {
    /**
     * With org.json, putting a plain null would remove the key, so each nullable field maps to
     * JSONObject.NULL. Any field added here also appears in json, which is built from this object.
     */
    fun view(): JSONObject = JSONObject()
        .put("id", id)
        .put("animeId", animeId)
        .put("slug", slug)
        .put("title", title)
        .put("voiceKey", voiceKey)
        .put("voiceName", voiceName)
        .put("source", source)
        .put("auto", auto)
        .put("episodeId", episodeId)
        .put("number", number)
        .put("order", order)
        .put("state", state)
        .put("waiting", waiting ?: JSONObject.NULL)
        .put("error", error ?: JSONObject.NULL)
        .put("quality", quality ?: JSONObject.NULL)
        .put("bytes", bytes)
        .put("done", done)
        .put("total", total)
        .put("duration", duration)
        .put("addedAt", addedAt)
        .put("finishedAt", finishedAt ?: JSONObject.NULL)

    // The full shape: the view plus the fields it leaves out.
    fun json(): JSONObject = view()
        .put("ordinal", ordinal)
        .put("iframeUrl", iframeUrl)
        .put("asked", asked)
        .put("dir", dir)
        .put("track", track)

    /**
     * Used only by of to check and fill in a loaded row.
     */
    companion object {
        // A stored state outside this set, such as "downloading", loads as "queued".
        private val STATES = setOf("queued", "active", "paused", "done", "error")

        // A stored row back into a job. Null when id or dir is missing
        // or animeId is not positive; other fields fall back to defaults.
        fun of(o: JSONObject): Job? {
            // opt returns null for a missing key, and JSONObject.NULL is not a String, so both
            // cases fail this cast. A numeric id also fails.
            val id = o.opt("id") as? String ?: return null
            val dir = o.opt("dir") as? String ?: return null
            // A missing key gives the default 0 and is rejected, just like a negative value.
            val animeId = o.optInt("animeId", 0).takeIf { it > 0 } ?: return null
            // NaN or infinite order and duration become 0.0. Missing asked becomes 720 and missing
            // source becomes "elvodor". quality and finishedAt stay null unless they hold a
            // non-null value.
            return Job(
                id = id,
                animeId = animeId,
                slug = o.optString("slug"),
                title = o.optString("title"),
                voiceKey = o.optString("voiceKey"),
                voiceName = o.optString("voiceName"),
                source = o.optString("source", "elvodor"),
                auto = o.optBoolean("auto", false),
                track = o.optString("track"),
                episodeId = o.optString("episodeId"),
                number = o.optString("number"),
                order = o.optDouble("order", 0.0).takeIf { it.isFinite() } ?: 0.0,
                ordinal = o.optInt("ordinal", 0),
                iframeUrl = o.optString("iframeUrl"),
                duration = o.optDouble("duration", 0.0).takeIf { it.isFinite() } ?: 0.0,
                asked = o.optInt("asked", 720),
                dir = dir,
                addedAt = o.optLong("addedAt", 0L),
                state = o.optString("state").takeIf { it in STATES } ?: "queued",
                error = o.opt("error") as? String,
                quality = if (o.has("quality") && !o.isNull("quality")) o.optInt("quality") else null,
                bytes = o.optLong("bytes", 0L),
                done = o.optInt("done", 0),
                total = o.optInt("total", 0),
                finishedAt = if (o.has("finishedAt") && !o.isNull("finishedAt")) o.optLong("finishedAt") else null,
            )
        }
    }
}
