package `fun`.elvodor.android.downloads

import java.net.MalformedURLException

/**
 * HLS playlist parsing and transformation — pure Kotlin, no Android deps.
 */
object Hls {

    // A track name that can sit inside a quoted playlist attribute: 1–100 characters, no quotes and
    // no control characters.
    private const val LOCAL_GROUP = "aud"
    /**
     * NAME is written inside double quotes in localMaster, so quotes and control characters would
     * break the line.
     */
    private val TRACK = Regex("^[^\"\\u0000-\\u001f\\u007f]{1,100}$")

    /** Whether [track] is safe to write as the NAME of an audio rendition. */
    fun goodTrack(track: String?): Boolean = track != null && TRACK.matches(track)

    /**
     * Parse a playlist into a [Master] or a [Media], with every URL made absolute against [base].
     * [names], when given, prefixes the local file names (followed by "-"). Byte-range slicing is
     * rejected as unsupported.
     */
    @Throws(PlaylistError::class, MalformedURLException::class)
    fun parse(text: String, base: String, names: String? = null): Playlist {
        // A leading byte-order mark is dropped and CRLF endings are accepted; only the first line
        // is checked for the header.
        if (!text.removePrefix("\uFEFF").split(Regex("\r?\n"))[0].trim().startsWith("#EXTM3U")) {
            throw PlaylistError("not_a_playlist")
        }

        // A playlist listing quality variants via #EXT-X-STREAM-INF is a master; anything else is a
        // media playlist listing segments.
        val lines = text.removePrefix("\uFEFF").split(Regex("\r?\n"))
        // One stream tag anywhere makes the whole text a master, even if segment lines are
        // present.
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            return parseMaster(lines, base)
        }
        return parseMedia(lines, base, names)
    }

    private fun parseMaster(lines: List<String>, base: String): Master {
        val variants = mutableListOf<Variant>()
        val audio = mutableListOf<Rendition>()
        var version: Int? = null
        for (i in lines.indices) {
            val line = lines[i].trim()
            when {
                line.startsWith("#EXT-X-VERSION:") -> {
                    // Only values 1..99 are kept; a later valid tag overrides an earlier one.
                    line.removePrefix("#EXT-X-VERSION:").toIntOrNull()
                        ?.takeIf { it in 1..99 }?.let { version = it }
                }
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val a = attributes(line)
                    val name = (a["NAME"] ?: "").trim()
                    val uri = a["URI"]
                    // Only audio renditions with both a URI and a non-blank name are kept; a
                    // missing GROUP-ID becomes "".
                    if (a["TYPE"] == "AUDIO" && !uri.isNullOrEmpty() && name.isNotEmpty()) {
                        audio.add(Rendition(absolute(uri, base), name, a["GROUP-ID"] ?: "", a["LANGUAGE"] ?: ""))
                    }
                }
                line.startsWith("#EXT-X-STREAM-INF") -> {
                    // The variant URI is the next non-blank, non-tag line; a stream tag with none
                    // after it is dropped.
                    val uriLine = lines.drop(i + 1).map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                    if (uriLine != null) {
                        val a = attributes(line)
                        // From "1280x720", group 1 is 1280 (width) and group 2 is 720 (height); no
                        // match gives 0 for both.
                        val res = Regex("(\\d+)x(\\d+)").find(a["RESOLUTION"] ?: "")
                        variants.add(
                            Variant(
                                absolute(uriLine, base),
                                number(a["BANDWIDTH"]),
                                res?.groupValues?.get(2)?.toIntOrNull() ?: 0,
                                res?.groupValues?.get(1)?.toIntOrNull() ?: 0,
                                a["AUDIO"] ?: "",
                                a["CODECS"] ?: ""
                            )
                        )
                    }
                }
                else -> {}
            }
        }
        return Master(variants, audio, version)
    }

    private fun parseMedia(lines: List<String>, base: String, names: String?): Media {
        // With names "ep1", segments become "ep1-00001.ts" and keys "ep1-key-1.bin"; without it,
        // "seg-00001.ts" and "key-1.bin".
        val pfx = if (names != null) "$names-" else ""
        val files = mutableListOf<PlaylistFile>()
        val out = mutableListOf<String>()
        var duration = 0.0
        var seq = 0
        var keySeq = 0
        var mapSeq = 0
        fun pad(n: Int) = n.toString().padStart(5, '0')
        fun add(name: String, url: String, kind: String) { files.add(PlaylistFile(name, url, kind)) }

        for (raw in lines) {
            val line = raw.trim()
            // Blank lines are kept so the rewritten playlist keeps its layout.
            if (line.isEmpty()) { out.add(""); continue }
            // substring(8) skips "#EXTINF:"; "#EXTINF:4.004," adds 4.004 seconds.
            if (line.startsWith("#EXTINF:")) duration += leadingNumber(line.substring(8))
            // Each URI maps to one whole local file, so byte-range slices cannot be represented.
            if (line.startsWith("#EXT-X-BYTERANGE") || (line.startsWith("#EXT-X-MAP") && "BYTERANGE" in attributes(line))) {
                throw PlaylistError("unsupported_playlist")
            }
            if (line.startsWith("#EXT-X-KEY") || line.startsWith("#EXT-X-MAP")) {
                val isKey = line.startsWith("#EXT-X-KEY")
                val uri = attributes(line)["URI"]
                // A key or map with no URI, such as METHOD=NONE, is passed through unchanged.
                if (!uri.isNullOrEmpty()) {
                    val local: String
                    if (isKey) { keySeq++; local = "${pfx}key-${keySeq}.bin" }
                    else { mapSeq++; local = "${pfx}init-${mapSeq}${extension(uri, ".mp4")}" }
                    add(local, absolute(uri, base), if (isKey) "key" else "init")
                    // The URI is replaced with the local name so the saved playlist points at
                    // local files.
                    out.add(line.replaceFirst(Regex("URI=\"[^\"]*\""), "URI=\"$local\""))
                    continue
                }
                out.add(line); continue
            }
            if (line.startsWith("#")) { out.add(line); continue }
            // A segment URI (a non-comment line).
            seq++
            val local = "${if (pfx.isEmpty()) "seg-" else pfx}${pad(seq)}${extension(line, ".ts")}"
            add(local, absolute(line, base), "segment"); out.add(local)
        }
        if (seq == 0) throw PlaylistError("empty_playlist")
        // Without ENDLIST, HLS players treat the playlist as live; appending it marks the saved
        // copy complete.
        if (out.none { it.startsWith("#EXT-X-ENDLIST") }) out.add("#EXT-X-ENDLIST")
        return Media(out.joinToString("\n"), files, duration)
    }

    /**
     * The highest offered rung no higher than [asked]; when every rung is higher, the lowest one.
     * Null when nothing positive is offered.
     */
    fun pickQuality(offered: List<Int>, asked: Int): Int? {
        val rungs = offered.filter { it > 0 }.sortedDescending()
        // Offered [1080, 720, 480], asked 600 gives 480; asked 200 also gives 480, the lowest.
        return rungs.firstOrNull { it <= asked } ?: rungs.lastOrNull()
    }

    /** The quality tier a (width x height) frame belongs to, or null when it is too small or too large. */
    fun tierOf(width: Int, height: Int): Int? {
        // Both dimensions must be under a threshold: 1280x720 is 720, 854x480 is 480, 640x360 is
        // 360.
        if (height <= 1200 && width <= 2200) {
            if (height < 1000 && width < 1900) {
                if (height < 700 && width < 1260) {
                    if (height < 460 && width < 840) {
                        if (height < 340 && width < 620) {
                            if (height < 200 && width < 400) return null
                            return 240
                        }
                        return 360
                    }
                    return 480
                }
                return 720
            }
            return 1080
        }
        return null
    }

    private fun renditionOf(master: Master, track: String, v: Variant): Rendition? =
        master.audio.firstOrNull { it.name == track && it.group == v.audioGroup }

    /**
     * The pinned-audio pick: among video variants with a known tier whose audio group carries
     * [track], choose the tier via [pickQuality] and take the highest bandwidth at that tier. Null
     * when no variant carries the track.
     */
    fun pickSource2(master: Master, track: String, asked: Int): Source2Pick? {
        data class Cand(val tier: Int, val variant: Variant, val rendition: Rendition)
        val candidates = master.variants.mapNotNull { v ->
            val t = tierOf(v.width, v.height) ?: return@mapNotNull null
            /**
             * The track can only be matched through the variant's audio group, so variants without
             * one are skipped.
             */
            if (v.audioGroup.isEmpty()) return@mapNotNull null
            val r = renditionOf(master, track, v) ?: return@mapNotNull null
            Cand(t, v, r)
        }
        val tier = pickQuality(candidates.map { it.tier }, asked) ?: return null
        // Several variants can share a tier; the highest bandwidth wins.
        val best = candidates.filter { it.tier == tier }.maxByOrNull { it.variant.bandwidth } ?: return null
        return Source2Pick(tier, best.variant, best.rendition)
    }

    /**
     * The tallest variant no taller than [height], else the shortest one. When no variant reports a
     * height, the one with the highest bandwidth; null when there are no variants.
     */
    fun pickVariant(variants: List<Variant>, height: Int): Variant? {
        val videos = variants.filter { it.height > 0 }
        // Audio-only masters report no height, so bandwidth decides.
        if (videos.isEmpty()) return variants.maxByOrNull { it.bandwidth }
        val atOrBelow = videos.filter { it.height <= height }.maxByOrNull { it.height }
        return atOrBelow ?: videos.minByOrNull { it.height }
    }

    /**
     * A self-contained local M3U8 master for a combined video + external-audio entry: video is
     * "video.m3u8" and the audio rendition "audio.m3u8", both in the [LOCAL_GROUP] audio group.
     */
    fun localMaster(
        track: String,
        language: String,
        bandwidth: Long,
        width: Int,
        height: Int,
        codecs: String,
        version: Int?
    ): String {
        if (!goodTrack(track)) throw PlaylistError("bad_track")
        // An unusual language or codecs value is left out rather than written into a quoted
        // attribute.
        val lang = if (Regex("^[a-z]{2,3}(-[A-Za-z0-9]{1,8})?$").matches(language)) """LANGUAGE="$language","""
            else ""
        val codecsPart = if (Regex("^[A-Za-z0-9., -]{1,200}$").matches(codecs)) ",CODECS=\"$codecs\"" else ""
        val resolution = if (width > 0 && height > 0) ",RESOLUTION=${width}x$height" else ""
        // HLS requires BANDWIDTH on a stream tag, so a non-positive value becomes 1.
        val bw = if (bandwidth > 0) bandwidth else 1L
        val out = mutableListOf("#EXTM3U")
        if (version != null && version > 0) out.add("#EXT-X-VERSION:$version")
        out.add("""#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="$LOCAL_GROUP",NAME="$track",${lang}DEFAULT=YES,AUTOSELECT=YES,URI="audio.m3u8"""")
        out.add("""#EXT-X-STREAM-INF:BANDWIDTH=$bw$resolution$codecsPart,AUDIO="$LOCAL_GROUP"""")
        out.add("video.m3u8")
        out.add("")
        return out.joinToString("\n")
    }

    /**
     * Whether a local relative path stays inside its folder: no backslashes, NUL, absolute or drive
     * paths, and every "/"-separated segment a plain name (no empty, "." or ".." segment).
     */
    fun safeRelative(rel: String): Boolean {
        if (rel.isEmpty() || rel.length > 400) return false
        if (rel.contains('\\') || rel.contains('\u0000') || rel.startsWith("/") ||
            Regex("^[a-zA-Z]:").containsMatchIn(rel)) return false
        for (seg in rel.split("/")) {
            if (seg.isEmpty() || seg == "." || seg == "..") return false
            // Java's \w is ASCII-only here, so names are limited to letters, digits, "_", "." and
            // "-".
            if (!Regex("^[\\w.\\-]+$").matches(seg)) return false
        }
        return true
    }

    internal fun attributes(line: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        // With no colon, indexOf gives -1 and the whole line is scanned.
        val attrList = line.substring(line.indexOf(':') + 1)
        for (m in ATTR.findAll(attrList)) {
            // Quotes are stripped; a repeated key keeps its last value.
            map[m.groupValues[1]] = m.groupValues[2].removePrefix("\"").removeSuffix("\"")
        }
        return map
    }

    @Throws(MalformedURLException::class)
    internal fun absolute(uri: String, base: String): String {
        // If URI parsing throws, URL resolution is tried, which may throw MalformedURLException.
        return try { java.net.URI(base).resolve(java.net.URI(uri)).toString() }
        catch (e: Exception) { java.net.URL(java.net.URL(base), uri).toString() }
    }

    internal fun extension(uri: String, fallback: String): String {
        // "seg1.TS?tok=1" yields ".ts"; the query and fragment are ignored.
        val clean = uri.split('?', '#')[0]
        val m = Regex("\\.(ts|m4s|mp4|aac|m4a|vtt|key|bin)$", RegexOption.IGNORE_CASE).find(clean)
        return if (m != null) ".${m.groupValues[1].lowercase()}" else fallback
    }

    /**
     * An unquoted value stops at the next comma; a quoted one may contain commas.
     */
    private val ATTR = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")

    private fun number(raw: String?): Long {
        if (raw == null) return 0
        val n = raw.trim().toDoubleOrNull()
        // The bound check rejects NaN and infinity; "1e3" gives 1000.
        return if (n != null && kotlin.math.abs(n) <= Double.MAX_VALUE) n.toLong() else 0
    }

    // parseFloat semantics: tolerate a leading '+', a fractional part, or an exponent.
    private fun leadingNumber(s: String): Double {
        val m = Regex("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(s)
        // "10.5,Title" gives 10.5; no leading number gives 0.0.
        return m?.value?.trim()?.toDoubleOrNull() ?: 0.0
    }
}
