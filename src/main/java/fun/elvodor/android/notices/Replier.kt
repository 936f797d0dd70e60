/*
 * Sends a trimmed text reply to a direct or group chat through the API, keeping the stored access
 * token fresh. send checks the text, the API base and the chat id first. It then reads the token
 * pair from the session and renews it when it is close to expiry. It posts the message, and if the
 * server answers "invalid_token" it renews once and retries. Every outcome comes back as null for
 * success or as a short error code string.
 */
package `fun`.elvodor.android.notices

import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.Session
import `fun`.elvodor.android.downloads.ApiContext
import `fun`.elvodor.android.downloads.Poster
import org.json.JSONObject

class Replier(
    private val session: Session,
    private val poster: Poster,
    private val allowedBase: (String) -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Returns null on success, otherwise "empty", "no_api", "no_chat", "no_session", "network", a
    // server-supplied code or "http_<status>".
    fun send(ctx: ApiContext?, chat: String, text: String): String? {
        val body = text.trim().take(MAX_TEXT)
        if (body.isEmpty()) return "empty"
        if (ctx == null || !allowedBase(ctx.base)) return "no_api"
        // "dm:42" posts {toUserId:"42", text} to /messages and "chat:7" posts {id:"7", text} to
        // /chat/messages; any other prefix returns "no_chat" before the session is read.
        val (path, payload) = when {
            chat.startsWith("dm:") -> "/messages" to
                JSONObject().put("toUserId", chat.removePrefix("dm:")).put("text", body)
            chat.startsWith("chat:") -> "/chat/messages" to
                JSONObject().put("id", chat.removePrefix("chat:")).put("text", body)
            else -> return "no_chat"
        }
        var tk = tokens() ?: return "no_session"
        // An expiry of 0 (absent) skips early renewal; otherwise a token expiring within 60 s is
        // renewed first, e.g. expiry at now+30_000 triggers it.
        if (tk.third >= 1 && tk.third < clock() + 60_000) {
            tk = renewed(ctx, tk) ?: return "no_session"
        }
        return when (val result = post(ctx, path, payload, tk.first)) {
            "invalid_token" -> {
                // токен отклонён — обновить один раз и повторить
                tk = renewed(ctx, tk) ?: return "no_session"
                // The retry's result is returned as is, so a second rejection is not retried
                // again.
                post(ctx, path, payload, tk.first)
            }
            else -> result
        }
    }

    // Null when the session JSON is absent or unparsable, or when either token is empty; a missing
    // expiry becomes 0.
    private fun tokens(): Triple<String, String, Long>? {
        val o = parse(session.get()) ?: return null
        val access = o.optString("accessToken")
        val refresh = o.optString("refreshToken")
        if (access.isEmpty() || refresh.isEmpty()) return null
        return Triple(access, refresh, o.optLong("accessExpiresAt", 0))
    }

    /** Новая пара, только если токен доступа действительно сменился. */
    private fun renewed(ctx: ApiContext, t: Triple<String, String, Long>): Triple<String, String, Long>? {
        val answer = session.renew(ctx.base, t.second, ctx.deviceId, ctx.clientVersion, true, ctx.platform)
        // A failed or non-2xx renewal gives null, which send reports as "no_session".
        if (answer !is Answer.Reply || answer.status !in 200..299) return null
        // The new pair is read back from the session, not from the answer, and an unchanged access
        // token also counts as failure.
        val fresh = tokens() ?: return null
        return if (fresh.first != t.first) fresh else null
    }

    private fun post(ctx: ApiContext, path: String, body: JSONObject, access: String): String? {
        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "X-Device-Id" to ctx.deviceId,
            "Authorization" to "Bearer $access",
        )
        if (ctx.clientVersion.isNotEmpty()) headers["X-Client-Version"] = ctx.clientVersion
        ctx.platform?.let { headers["X-Client-Platform"] = it }
        // Trailing slashes on the base are trimmed so joining with a path that starts with "/"
        // yields a single slash; 12_000 is passed as the post timeout.
        val response = when (val a = poster.post(ctx.base.trimEnd('/') + path, body.toString(), headers, 12_000)) {
            is Answer.Failed -> return "network"
            is Answer.Reply -> a
        }
        val parsed = parse(response.body)
        // A 2xx counts as success unless the body is JSON with "ok": false; an empty or non-JSON
        // 2xx body is success.
        if (response.status in 200..299 && (parsed == null || parsed.optBoolean("ok", true))) return null
        // Uses the body's non-empty "code", else "http_" plus the status, so a 200 with ok:false
        // and no code yields "http_200".
        return parsed?.optString("code").takeUnless { it.isNullOrEmpty() } ?: "http_${response.status}"
    }

    private fun parse(text: String?): JSONObject? =
        try {
            // Any parse exception becomes null, so malformed JSON is treated like an absent body.
            if (text.isNullOrEmpty()) null else JSONObject(text)
        } catch (e: Exception) {
            null
        }

    companion object {
        const val MAX_TEXT = 2000
    }
}
