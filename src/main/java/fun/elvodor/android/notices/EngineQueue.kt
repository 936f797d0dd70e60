/*
 * Adapts the download engine to Queue. has scans the engine's current snapshot for a matching
 * download that has not failed. enqueue passes the request to the engine and starts the download
 * service when something was added.
 */
package `fun`.elvodor.android.notices

import android.content.Context
import `fun`.elvodor.android.downloads.Downloads
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.NoSuchAlgorithmException

internal class EngineQueue(private val context: Context) : Queue {
    private val engine = Downloads.engine(context)

    override fun has(animeId: Int, episodeId: String, dubbing: String): Boolean {
        val items = engine.snapshot().optJSONArray("items") ?: return false
        return (0 until items.length()).any { i ->
            val n = items.optJSONObject(i) ?: return@any false
            // Skips items in state error, so a failed download does not count; the dubbing is the
            // second "::" part of voiceKey, so "x::dub" gives "dub", and a voiceKey without "::"
            // never matches.
            n.optInt("animeId") == animeId &&
                n.optString("episodeId") == episodeId &&
                n.optString("state") != "error" &&
                n.optString("voiceKey").split("::").getOrNull(1) == dubbing
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    override fun enqueue(request: JSONObject): Queued {
        val added = engine.enqueue(request)
        // The service starts only for a positive count. The flag is false when the count is 0 or
        // less or the start is refused.
        return Queued(added, added > 0 && AndroidShade.startDownloads(context))
    }
}
