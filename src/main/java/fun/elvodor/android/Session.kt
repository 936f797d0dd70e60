package `fun`.elvodor.android

import org.json.JSONObject

/**
 * The page's session (JSON with accessToken, refreshToken, accessExpiresAt and whatever else the
 * page put there), kept in [store], and its renewal through the API.
 */
class Session(
    private val store: SessionStore,
    private val transport: Transport,
    private val allowedBase: (String) -> Boolean,
) {
    fun get(): String? = store.read()

    /** A null or empty value forgets the session. */
    fun set(value: String?): Boolean = store.write(value)

    /**
     * POSTs the refresh token to `base/auth/refresh`; a 2xx reply carrying both tokens is merged
     * into the stored session. The answer goes back as it came. Synchronized, because a refresh
     * token is good once: a second renewal at the same time would spend it again.
     */
    @Synchronized
    fun renew(
        base: String,
        refresh: String,
        deviceId: String,
        clientVersion: String,
        background: Boolean,
        platform: String?,
    ): Answer {
        if (!allowedBase(base)) return Answer.Failed("no_api")
        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "X-Device-Id" to deviceId,
        )
        if (clientVersion.isNotEmpty()) headers["X-Client-Version"] = clientVersion
        platform?.let { headers["X-Client-Platform"] = it }
        val body = JSONObject().put("refreshToken", refresh).put("background", background)
        val answer = transport.post(base.trimEnd('/') + "/auth/refresh", body.toString(), headers)
        if (answer is Answer.Reply && answer.status in 200..299) merge(answer.body)
        return answer
    }

    // Only a reply with both tokens replaces them; every other field of the session stays.
    private fun merge(body: String?) {
        val o = parse(body) ?: return
        val access = o.optString("accessToken")
        val refresh = o.optString("refreshToken")
        if (access.isEmpty() || refresh.isEmpty()) return
        val kept = parse(get()) ?: JSONObject()
        kept.put("accessToken", access).put("refreshToken", refresh)
        if (o.has("accessExpiresAt")) kept.put("accessExpiresAt", o.get("accessExpiresAt"))
        set(kept.toString())
    }

    private fun parse(text: String?): JSONObject? =
        try {
            if (text.isNullOrEmpty()) null else JSONObject(text)
        } catch (_: Exception) {
            null
        }

    companion object {
        /** Whether the API says the session has ended: status 401, invalid_token or invalid_refresh. */
        fun sessionOver(code: String, status: Int): Boolean =
            status == 401 || code == "invalid_token" || code == "invalid_refresh"
    }
}
