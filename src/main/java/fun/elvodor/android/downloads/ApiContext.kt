/*
 * Holds the API base, client version, device id and optional platform; json writes them out and
 * leaves platform out when it is null.
 */
package `fun`.elvodor.android.downloads

import org.json.JSONObject

data class ApiContext(
    val base: String,
    val clientVersion: String,
    val deviceId: String,
    val platform: String? = null,
) {
    fun json(): JSONObject = JSONObject()
        .put("base", base)
        .put("clientVersion", clientVersion)
        .put("deviceId", deviceId)
        .apply { if (platform != null) put("platform", platform) }

    companion object {
        fun of(o: JSONObject?, self: ThisBuild = ThisBuild.app): ApiContext? {
            val base = o?.opt("base") as? String ?: ""
            val deviceId = o?.opt("deviceId") as? String ?: ""
            if (base.isEmpty() || deviceId.isEmpty()) return null
            // Only base and deviceId come from the JSON and both must be non-empty; version and
            // platform come from self, with an empty platform becoming null.
            return ApiContext(base, self.version, deviceId, self.platform?.takeIf { it.isNotEmpty() })
        }
    }
}
