/*
 * Turns a JSON answer for an Ask into a Got: either a Source2 or Kodik result, or a Refused
 * carrying a plain code such as network, error, no_streams or preview_only. fromPage reads answers
 * taken from a page, and fromServer reads HTTP replies with their status. Both hand link lists to
 * kodik. fromServer also uses short to reject previews, and deadlineOf with localDeadline to keep
 * a Source2 expiry within a set range.
 */
package `fun`.elvodor.android.downloads

import org.json.JSONArray
import org.json.JSONObject

internal object Answers {
    /**
     * Fallback Source2 lifetime of 57 minutes, used when a server expiry is missing or out of
     * range.
     */
    const val SOURCE2_LIFETIME_MS: Long = 3_420_000

    /**
     * The time left must exceed this (2 min 10 s) for a server expiry to be kept.
     */
    private const val RENEW_MARGIN_MS: Long = 130_000
    /**
     * The longest time left (65 min) that is still accepted as given.
     */
    private const val SOURCE2_LONGEST_MS: Long = 3_900_000

    /**
     * Matched exactly against the reply's code string.
     */
    private val NOT_ANSWERED: Set<String> = setOf(
        "timeout", "bad_response", "maintenance", "api_unreachable", "player_unreachable",
    )

    fun fromPage(
        ask: Ask,
        a: JSONObject?,
        now: Long,
        extra: List<String> = emptyList(),
    ): Got {
        // The code is taken only when ok is present and false; a null answer, or a missing or
        // non-string code, gives network.
        val code = a?.takeIf { it.has("ok") && !it.optBoolean("ok", true) }
            ?.opt("code") as? String ?: "network"
        val refused = Got.Refused(code)
        // ok must be exactly the boolean true, so an answer with no ok at all is refused with the
        // code built above.
        if (a == null || a.opt("ok") != true) return refused
        return when (ask) {
            is Ask.Source2 -> {
                val master = a.opt("master") as? String
                val audio = a.opt("audio") as? String
                val segments = a.opt("segments") as? JSONObject
                // All four checks must hold; unlike fromServer, segments are required here.
                if (a.opt("source") != "elvodor2"
                    || !Address.source2Fetchable(master, extra)
                    || audio == null || segments == null
                ) {
                    Got.Refused("no_streams")
                } else {
                    // expiresAt is compared with now as it is, without the seconds conversion of
                    // deadlineOf, and a missing or past value leaves the deadline null.
                    val deadline = a.optDouble("expiresAt", Double.NaN).let {
                        if (it.isFinite() && it > now) it.toLong() else null
                    }
                    Got.Source2(master!!, audio, Marks.of(segments), deadline)
                }
            }
            is Ask.Kodik -> {
                val links = a.optJSONObject("links")
                val qualities = a.optJSONArray("qualities")
                // At this point refused carries network, since ok was true.
                if (links == null || qualities == null) refused
                else kodik(links, qualities, a.optJSONObject("segments"), extra)
            }
        }
    }

    fun fromServer(
        ask: Ask,
        status: Int,
        body: JSONObject?,
        now: Long,
        extra: List<String> = emptyList(),
    ): Got {
        if (body == null) return Got.Refused("network")
        // An explicit ok false wins over the HTTP status, so a 500 with code maintenance becomes
        // network and a 500 with no code becomes error.
        if (body.has("ok") && !body.optBoolean("ok", true)) {
            val code = body.opt("code") as? String
            val settled = code ?: "error"
            // Codes that carry no real answer are reported as network failures.
            return Got.Refused(if (settled in NOT_ANSWERED) "network" else settled)
        }
        // Reached only when ok is absent or true: a 5xx status maps to network, and any other
        // non-2xx status, such as 404, maps to error.
        if (status !in 200..299) {
            return Got.Refused(if (status >= 500) "network" else "error")
        }
        return when (ask) {
            is Ask.Source2 -> {
                // A reply whose limit is below the episode length is a preview and is refused.
                if (short(body)) return Got.Refused("preview_only")
                val master = body.opt("master") as? String
                val audio = body.opt("audio") as? String
                if (!Address.source2Fetchable(master, extra) || audio == null) {
                    return Got.Refused("no_streams")
                }
                val segments = body.optJSONObject("segments")
                val issued = deadlineOf(body.optDouble("expiresAt", Double.NaN))
                // Never null: without a usable expiry the stream gets the fallback lifetime
                // counted from now.
                val deadline = localDeadline(issued, now) ?: (now + SOURCE2_LIFETIME_MS)
                Got.Source2(master!!, audio, Marks.of(segments), deadline)
            }
            is Ask.Kodik -> {
                val links = body.optJSONObject("links")
                    ?: return Got.Refused("no_streams")
                // Unlike fromPage, missing qualities just give an empty height list.
                kodik(links, body.optJSONArray("qualities") ?: JSONArray(), body.optJSONObject("segments"), extra)
            }
        }
    }

    private fun kodik(
        links: JSONObject,
        qualities: JSONArray,
        segments: JSONObject?,
        extra: List<String>,
    ): Got {
        val direct = buildMap {
            val keys = links.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val link = links.opt(key) as? String ?: continue
                // Non-string values and links not allowed under "elvodor" are dropped; if none
                // remain the answer is no_streams.
                if (Address.allowedFor("elvodor", link, extra)) put(key, link)
            }
        }
        if (direct.isEmpty()) return Got.Refused("no_streams")
        // Entries that are not finite numbers are skipped, and fractions are truncated, so 720.5
        // becomes 720.
        val heights = (0 until qualities.length()).mapNotNull {
            qualities.optDouble(it, Double.NaN).takeIf { d -> d.isFinite() }?.toInt()
        }
        return Got.Kodik(direct, heights, Marks.of(segments))
    }

    /**
     * A reply counts as a preview when its ceiling is positive and the seconds value is missing,
     * not positive, or larger than it; limitSeconds 300 with seconds 1440 is short, while a reply
     * with no usable ceiling never is.
     */
    fun short(s: JSONObject): Boolean {
        // A limitSeconds that is present but unreadable gives NaN and does not fall back to
        // ceiling.
        val ceiling = if (s.has("limitSeconds")) s
            .optDouble("limitSeconds", Double.NaN) else s.optDouble("ceiling", Double.NaN)
        val seconds = s.optDouble("seconds", Double.NaN)
        if (!ceiling.isFinite() || ceiling <= 0) return false
        if (!seconds.isFinite() || seconds <= 0) return true
        return ceiling < seconds
    }

    // Values below 1e12 are taken as seconds, larger ones as milliseconds.
    fun deadlineOf(expiresAt: Double): Long? {
        if (!expiresAt.isFinite() || expiresAt <= 0) return null
        // For example, 1.7e9 becomes 1_700_000_000_000 ms, while 1.7e12 is kept as it is.
        return if (expiresAt < 1e12) (expiresAt * 1000).toLong() else expiresAt.toLong()
    }

    /**
     * Keeps at only if it lies more than RENEW_MARGIN_MS and at most SOURCE2_LONGEST_MS after now;
     * with now 0, at 3_000_000 stays, while 100_000 or 5_000_000 become 3_420_000, and a null at
     * stays null.
     */
    fun localDeadline(at: Long?, now: Long): Long? {
        at ?: return null
        val remaining = at - now
        return if (remaining in (RENEW_MARGIN_MS + 1)..SOURCE2_LONGEST_MS) at else now + SOURCE2_LIFETIME_MS
    }
}
