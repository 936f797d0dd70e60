package `fun`.elvodor.android.downloads

import java.net.URI

// Fail-closed address policy behind the download verifiers, kept free of Android so the rules
// can be unit-tested off-device.
object Address {

    /** Plain direct link: a public HTTPS URL. */
    const val ELVODOR = "elvodor"

    /** AnimeON: HTTPS on *.animeon.cloud, or one of the configured extra origins. */
    const val ELVODOR2 = "elvodor2"

    /**
     * Accepts only an HTTPS URL whose host is public: loopback, link-local, known-local names
     * and every non-public literal are refused, and so is cleartext.
     */
    fun fetchable(raw: String?): Boolean {
        val uri = parsed(raw) ?: return false
        if (uri.scheme.lowercase() != "https") return false
        val host = uri.host ?: return false
        return publicHost(host)
    }

    /**
     * AnimeON: an origin listed in `extra`, or HTTPS on the default port at animeon.cloud or a
     * subdomain of it. Origins compare as scheme plus host, with a non-default port appended.
     */
    fun source2Fetchable(raw: String?, extra: List<String> = emptyList()): Boolean {
        val uri = parsed(raw) ?: return false
        if (originOf(uri) in extra) return true
        if (uri.scheme.lowercase() != "https") return false
        if (uri.port != -1 && uri.port != 443) return false
        val host = uri.host ?: return false
        val normalized = host.lowercase()
        return normalized == "animeon.cloud" || normalized.endsWith(".animeon.cloud")
    }

    /** The guard's one decision path: elvodor2 rides the AnimeON origin allowlist; anything else
     *  must be fetchable or match one of the `extra` origins. */
    fun allowedFor(source: String, url: String?, extra: List<String> = emptyList()): Boolean {
        if (source == ELVODOR2) return source2Fetchable(url, extra)
        return fetchable(url) || (extra.isNotEmpty() && parsed(url)?.let { originOf(it) in extra } == true)
    }

    /** A strict absolute URI with a scheme, a host and no user info, or null. */
    private fun parsed(raw: String?): URI? {
        if (raw.isNullOrEmpty() || raw.length > 8192) return null
        val uri = try {
            URI(raw)
        } catch (_: Exception) {
            return null
        }
        if (!uri.isAbsolute || uri.scheme == null || uri.host == null) return null
        if (!uri.rawUserInfo.isNullOrEmpty()) return null
        return uri
    }

    /** `scheme://host` with an explicit port only when it is not the scheme default. */
    private fun originOf(u: URI): String {
        val scheme = u.scheme.lowercase()
        val port = if (u.port == -1 ||
            (scheme == "https" && u.port == 443) ||
            (scheme == "http" && u.port == 80)) "" else ":${u.port}"
        return "$scheme://${u.host.lowercase()}$port"
    }

    /**
     * Default-deny: bracketed IPv6 and IP-shaped hosts go through the literal checks; other
     * names need a dot and must not be localhost or end in a known-local suffix.
     */
    fun publicHost(hostname: String): Boolean {
        val host = hostname.lowercase().removeSuffix(".")
        if (host.isEmpty()) return false
        if (host.startsWith("[")) {
            return publicIPv6(host.removePrefix("[").removeSuffix("]"))
        }
        val shaped = Regex(
            "",
        ).matches(host.substringAfterLast('.'))
        if (shaped) {
            val b = ipv4(host) ?: return false
            return publicIPv4(b)
        }
        if ('.' !in host || host == "localhost") return false
        return !Regex(
            """\.(localhost|local|internal|intranet|lan|home\.arpa)$""",
        ).containsMatchIn(host)
    }

    // Parses IPv4 in resolver style: hex, octal (leading 0), decimal and short forms, with Long
    // arithmetic. The last part fills every remaining byte; an overflowing part is refused.
    fun ipv4(host: String): IntArray? {
        val parts = host.split('.').toMutableList()
        if (parts.last().isEmpty() && parts.size > 1) parts.removeAt(parts.size - 1)
        if (parts.isEmpty() || parts.size > 4) return null
        val nums = parts.map { part ->
            if (part.isEmpty()) return null
            val radix = when {
                part.startsWith("") -> 16
                part.length > 1 && part.startsWith("0") -> 8
                else -> 10
            }
            val digits = if (radix == 16) part.substring(2) else if (radix == 8) part.substring(1) else part
            if (digits.isEmpty()) (if (radix == 16) 0L else return null) else digits.toLongOrNull(radix) ?: return null
        }
        if (nums.dropLast(1).any { it > 0xff }) return null
        val last = (1L shl (8 * (4 - (nums.size - 1)))) - 1
        if (nums.last() > last) return null
        var value = nums.last()
        nums.dropLast(1).forEachIndexed { i, n -> value += n shl (8 * (3 - i)) }
        return IntArray(4) { i -> ((value shr (8 * (3 - i))) and 0xff).toInt() }
    }

    private fun publicIPv4(b: IntArray): Boolean = when (b[0]) {
        0, 10, 127 -> false
        in 224..Int.MAX_VALUE -> false
        100 -> b[1] !in 64..127 // 100.64/10 carrier-grade NAT is special-purpose, not public
        169 -> b[1] != 254
        172 -> b[1] !in 16..31
        192 -> b[1] != 168 && !(b[1] == 0 && b[2] == 0)
        198 -> b[1] != 18 && b[1] != 19
        else -> true
    }

    private fun publicIPv6(host: String): Boolean {
        // `::…` is the unspecified/loopback/IPv4-compatible range — never a public release origin.
        if (host.startsWith("::")) return false
        val first = host.split(*charArrayOf()).firstOrNull()?.toIntOrNull(16) ?: return false
        return (first and 0xE000) == 0x2000
    }
}
