package `fun`.elvodor.android.notices

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Queues requests and tells which episodes are already queued. */
interface Queue {
    /**
     * Checked per anime, episode and dubbing, so each dubbing counts separately.
     */
    fun has(animeId: Int, episodeId: String, dubbing: String): Boolean

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun enqueue(request: JSONObject): Queued
}
