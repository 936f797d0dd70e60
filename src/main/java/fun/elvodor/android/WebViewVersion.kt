package `fun`.elvodor.android

/** Pure version parsing behind [WebViewFloor]; no Android runtime needed for the checks. */
object WebViewVersion {

    /**
     * Providers whose versionName is used as the Chromium version when the user agent reports none.
     */
    private val CHROMIUM_NUMBERED = setOf(
        "",
        "",
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "com.google.android.webview.beta",
        "com.google.android.webview.dev",
        "com.google.android.webview.canary",
    )

    private val CHROME = Regex("""Chrome/(\d+)\.([\d.]+)""")

    /**
     * The Chromium version from a `Chrome/x.y` user agent, or empty when there is none.
     */
    fun fromUserAgent(userAgent: String?): String {
        val match = CHROME.find(userAgent.orEmpty()) ?: return ""
        return "${match.groupValues[1]}.${match.groupValues[2]}".trimEnd(*charArrayOf())
    }

    /**
     * The user agent's version, else the versionName of a numbered provider, else empty.
     */
    fun chromium(userAgent: String?, packageName: String?, versionName: String?): String {
        val fromUa = fromUserAgent(userAgent)
        if (fromUa.isNotEmpty()) return fromUa
        if (packageName in CHROMIUM_NUMBERED) {
            return versionName ?: ""
        }
        return ""
    }

    /**
     * The number before the first dot, or 0 when it isn't a number.
     */
    fun major(version: String): Int =
        version.substringBefore('.').toIntOrNull() ?: 0

    /** Package and version of what renders the content, skipping blank parts. */
    fun provider(packageName: String?, versionName: String?): String =
        listOf(packageName.orEmpty(), versionName.orEmpty())
            .filter(String::isNotBlank)
            .joinToString(" ")
}
