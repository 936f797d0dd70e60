/*
 * Resolves an Ask by posting it to the API with the session's bearer token, then turns the reply
 * into a Got through Answers.fromServer. resolve reads the context and tokens, renews tokens that
 * expire within a minute, and sends the request. On an invalid_token refusal it renews once more
 * and retries once. renewed reports why it failed through lastRefusal, which resolve returns right
 * after a null renewal.
 */
package `fun`.elvodor.android.downloads

import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.Session
import org.json.JSONObject

class ApiResolver(
    private val context: () -> ApiContext?,
    private val session: Session,
    private val poster: Poster,
    private val allowedBase: (String) -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : Resolver {
    // Written by renewed just before it returns null and read by resolve right after; volatile so
    // reads on other threads see the latest write.
    @Volatile private var lastRefusal: Got = Got.Refused("network")

    override fun resolve(ask: Ask, stop: Stop): Got {
        // A missing context and a base rejected by allowedBase both give no_page, before any token
        // is read.
        val context = context() ?: return Got.Refused("no_page")
        if (!allowedBase(context.base)) return Got.Refused("no_page")
        val stored = tokens() ?: return Got.Refused("no_token")
        // An expiresAt of 0 means no expiry was stored, so there is no early renewal; any value
        // from 1 up to a minute past now, past times included, is renewed before asking.
        val tokens = if (stored.expiresAt in 1 until (clock() + 60_000)) {
            renewed(context, stored) ?: return lastRefusal
        } else {
            stored
        }
        stop.check()
        val first = ask(context, ask, tokens.access)
        // Only invalid_token leads to a renewal and a single retry; any other result is returned
        // as it is.
        if (first !is Got.Refused || first.code != "invalid_token") return first
        stop.check()
        val next = renewed(context, tokens) ?: return lastRefusal
        return ask(context, ask, next.access)
    }

    private data class Tokens(val access: String, val refresh: String, val expiresAt: Long)

    private fun tokens(): Tokens? {
        val o = parse(session.get()) ?: return null
        val access = o.optString("accessToken")
        val refresh = o.optString("refreshToken")
        if (access.isEmpty() || refresh.isEmpty()) return null
        /**
         * A missing accessExpiresAt reads as 0, which resolve treats as no expiry.
         */
        return Tokens(access, refresh, o.optLong("accessExpiresAt", 0))
    }

    private fun renewed(ctx: ApiContext, t: Tokens): Tokens? {
        val answer = session.renew(
            ctx.base, t.refresh, ctx.deviceId, ctx.clientVersion,
            true, ctx.platform,
        )
        val reply = when (answer) {
            is Answer.Failed -> {
                // A transport failure during renewal is reported as network.
                lastRefusal = Got.Refused("network")
                return null
            }
            is Answer.Reply -> answer
        }
        val o = parse(reply.body)
        // ok counts as true when absent; the new tokens are read back from the session, and the
        // renewal succeeds only if the stored access token changed.
        if (o?.optBoolean("ok", true) == true && reply.status in 200..299) {
            val next = tokens()
            if (next != null && next.access != t.access) return next
        }
        // Failed renewals, including a 2xx reply that left the access token unchanged, are
        // classified by code and status: a session that is over gives invalid_token,
        // update_required passes through, and anything else is network.
        val code = o?.opt("code") as? String ?: ""
        lastRefusal = Got.Refused(
            when {
                Session.sessionOver(code, reply.status) -> "invalid_token"
                code == "update_required" -> code
                else -> "network"
            },
        )
        return null
    }

    private fun ask(ctx: ApiContext, ask: Ask, access: String): Got {
        // Kodik asks go to /kodik/resolve with a 12 s timeout and Source2 asks go to
        // /source2/stream with 30 s; both payloads carry purpose download.
        val (path, payload, timeout) = when (ask) {
            is Ask.Kodik -> Triple(
                "/kodik/resolve",
                JSONObject()
                    .put("url", ask.iframeUrl)
                    .put("episode", ask.ordinal)
                    .put("titleKey", ask.titleKey)
                    .put("episodeId", ask.episodeId)
                    .put("purpose", "download"),
                12_000,
            )
            is Ask.Source2 -> Triple(
                "/source2/stream",
                JSONObject()
                    .put("titleKey", ask.titleKey)
                    .put("episodeId", ask.episodeId)
                    .put("n", ask.n)
                    .put("dub", ask.track)
                    .put("purpose", "download"),
                30_000,
            )
        }
        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "X-Device-Id" to ctx.deviceId,
            "Authorization" to "Bearer $access",
        )
        // The client version is sent only when non-empty, and the platform only when non-null.
        if (ctx.clientVersion.isNotEmpty()) headers["X-Client-Version"] = ctx.clientVersion
        ctx.platform?.let { headers["X-Client-Platform"] = it }
        // Trailing slashes on base are trimmed so the path's leading slash is not doubled.
        val url = "${ctx.base.trimEnd('/')}$path"
        val answer = poster.post(url, payload.toString(), headers, timeout)
        // A failed post becomes network; any reply, whatever its status, goes to
        // Answers.fromServer with the current clock.
        val reply = when (answer) {
            is Answer.Failed -> return Got.Refused("network")
            is Answer.Reply -> answer
        }
        return Answers.fromServer(ask, reply.status, parse(reply.body), clock())
    }

    // Null, empty or malformed text all give null.
    private fun parse(text: String?): JSONObject? = try {
        if (text.isNullOrEmpty()) null else JSONObject(text)
    } catch (e: Exception) {
        null
    }
}
