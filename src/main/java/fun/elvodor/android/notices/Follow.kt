package `fun`.elvodor.android.notices

import java.text.Collator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Follow — лента новых серий по подписанным тайтлам.
 *
 * Вся логика — **чистые функции**: данные приходят аргументами, внешнего состояния нет.
 */
object Follow {

    // ===== Правки: лёгкие переключатели =====
    const val FRESH_WINDOW_MS = 14 * 24 * 3600 * 1000L   // окно новизны
    const val DAY_MS          = 24 * 3600 * 1000L        // запас на «серия из будущего»
    /**
     * 2 × 86 400 000 = 172 800 000 ms.
     */
    const val FIRST_LOOK_MS   = 2 * DAY_MS

    data class Episode(
        val id: String,
        val number: String,
        val ordinal: Double,
        val order: Double,
        val date: Double,
        val iframeUrl: String,
        val duration: Double
    )

    data class Voice(
        val key: String,
        val player: String,
        val name: String,
        val kind: String,           // 'voice' | 'subs'
        val episodes: List<Episode>
    )

    data class Followed(
        val slug: String,
        val lastKey: String?,
        val after: Double,
        val mode: String,           // 'voice' | 'any'
        val one: Boolean
    )

    data class Fresh(
        val id: String,
        val number: String,
        val ordinal: Double,
        val order: Double,
        val date: Double            // мс
    )

    data class News(
        val slug: String,
        val title: String,
        val poster: String?,
        val voiceKey: String,
        val voiceName: String,
        val fresh: List<Fresh>
    )

    data class Notice(
        val id: String,
        val slug: String,
        val title: String,
        val poster: String?,
        val voiceKey: String,
        val voiceName: String,
        val episodeId: String,
        val numbers: List<String>,
        val date: Double
    )

    // ===== JS-семантика чисел/строк =====

    // Как JS Number(x): десятичные, Infinity, 0x/0o/0b; иначе NaN.
    private val DECIMAL = Regex("""^[+-]?(Infinity|(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?)$""")
    private val RADIX = Regex("""^0([xX][0-9a-fA-F]+|[oO][0-7]+|[bB][01]+)$""")

    fun jsNumber(v: Any?): Double {
        /**
         * Matches JS: null stands for undefined and gives NaN, while JSON null gives 0.
         */
        if (v == null || v == JSONObject.NULL) return if (v == JSONObject.NULL) 0.0 else Double.NaN
        if (v is Number) return v.toDouble()
        if (v is Boolean) return if (v) 1.0 else 0.0
        if (v is String) {
            val s = v.trim()
            // As in JS Number(""), blank text is 0, not NaN.
            if (s.isEmpty()) return 0.0
            if (DECIMAL.matches(s)) {
                if (s.endsWith("Infinity")) return if (s.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
                return s.toDouble()
            }
            if (RADIX.matches(s)) {
                val base = when (s[1].lowercaseChar()) { 'x' -> 16; 'o' -> 8; else -> 2 }
                // BigInteger avoids overflow on long digit runs. RADIX allows no sign, so "-0x10"
                // gives NaN.
                return s.substring(2).toBigIntegerOrNull(base)?.toDouble() ?: Double.NaN
            }
            return Double.NaN
        }
        return Double.NaN
    }

    // JS parseFloat(String(x)): ведущие пробелы, доли, 'Infinity', префиксный парсинг, иначе NaN.
    private val LEADING = Regex("""^[+-]?(Infinity|(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?)""")
    /**
     * Parses the longest numeric prefix: "12.5 серия" gives 12.5, and "abc" gives NaN.
     */
    fun jsParseFloat(v: Any?): Double {
        val s = jsString(v).trimStart()
        val m = LEADING.find(s) ?: return Double.NaN
        val t = m.value
        if (t.endsWith("Infinity")) return if (t.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        return t.toDouble()
    }

    // `x ? .. : ..` по JS: 0, NaN, null, '', false — ложь.
    private fun truthy(n: Double) = n != 0.0 && !n.isNaN()
    /**
     * A number counts as false when it is 0 or NaN.
     */
    private fun falsy(v: Any?): Boolean = v == null || v == JSONObject.NULL || v == "" || v == false || (v is Number && !truthy(v.toDouble()))

    // NUMBER_TO_STRING: integral < 1e21 целым, десятичное → '.', отрицательный ноль → "0".
    fun jsText(n: Double): String {
        if (n.isNaN()) return "NaN"
        if (n.isInfinite()) return if (n > 0) "Infinity" else "-Infinity"
        // Integral values below 1e21 print without an exponent: 1e20 gives
        // "100000000000000000000", not "1.0E20".
        if (n == kotlin.math.floor(n) && kotlin.math.abs(n) < 1e21) {
            // -0.0 == 0.0 holds, so negative zero also prints as "0".
            if (n == 0.0) return "0"
            return String.format(Locale.ROOT, "%.0f", n)
        }
        return n.toString()
    }

    private fun jsString(v: Any?): String = when (v) {
        null -> "undefined"
        JSONObject.NULL -> "null"
        is Double -> jsText(v)
        is Number -> jsText(v.toDouble())
        else -> v.toString()
    }

    /** Ключ озвучки: player::dubbing, обрезанные и в нижнем регистре. */
    fun voiceKey(player: String, dubbing: String): String =
        player.trim().lowercase() + "::" + dubbing.trim().lowercase()

    /* ===== v1 → группы озвучек (voicesOf) ===== */

    private val PREFIX = Regex("^(Озвучка|Субтитры)\\s+")
    private val BARE = Regex("^(Озвучка|Субтитры)$")

    private fun v1Ordinal(row: JSONObject, position: Int): Double {
        val raw = row.opt("number")
        // A comma decimal works: "12,5" gives 12.5. A falsy number (null, 0, "") becomes "" and
        // then 0, which falls through to index.
        val n = jsNumber((if (falsy(raw)) "" else jsString(raw)).replaceFirst(",", "."))
        if (truthy(n)) return n
        // A missing index gives NaN, and NaN + 1 is still NaN. Index 0 gives 1, and index -1 gives
        // 0, which falls through to the row position.
        val o = if (row.has("index")) jsNumber(row.opt("index")) else Double.NaN
        val ix = o + 1
        if (truthy(ix)) return ix
        return (position + 1).toDouble()
    }

    private fun orderOf(label: Any?, fallback: Double): Double {
        val n = jsParseFloat(jsString(label).replaceFirst(",", "."))
        // A prefix parse, so "12 серия" gives 12. Non-numeric or infinite labels sort by the
        // ordinal.
        return if (n.isNaN() || n.isInfinite()) fallback else n
    }

    // Голос в сборке: серии копятся в изменяемом списке.
    private class Building(
        val key: String,
        val player: String,
        val name: String,
        val kind: String,
        val episodes: MutableList<Episode> = mutableListOf()
    )

    /**
     * Сгруппировать серии v1 по озвучке.
     *
     * Повтор серии отбрасывается по паре (ключ озвучки, ordinal).
     */
    fun voicesOf(rows: JSONArray, collator: Collator = Collator.getInstance()): List<Voice> {
        val groups = LinkedHashMap<String, Building>()   // порядок вставки
        val seen = HashSet<String>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val data = row.optJSONObject("data")
            val player = ((data?.opt("player") as? String) ?: "").trim()
            val dubbing = ((data?.opt("dubbing") as? String) ?: "").trim()
            val key = voiceKey(player, dubbing)
            // Name and kind come from the first row of the group only. The key is lowercased, but
            // kind is checked on the original case.
            val g = groups.getOrPut(key) {
                val stripped = dubbing.replace(PREFIX, "").trim()
                // "Озвучка X" becomes "X". A bare "Субтитры" has no trailing space, so PREFIX
                // leaves it, BARE matches, and the name falls back.
                val name = if (BARE.matches(stripped) || stripped.isEmpty()) "Без названия" else stripped
                val kind = if (dubbing.startsWith("Субтитры")) "subs" else "voice"
                Building(key, player, name, kind)
            }
            val ordinal = v1Ordinal(row, i)
            // The dedupe key is voice key plus ordinal, so only the first row with a given ordinal
            // on a voice is kept.
            val ek = key + "#" + jsText(ordinal)
            if (!seen.add(ek)) continue
            // A present number keeps its raw text, so 0 gives "0". Otherwise the ordinal text is
            // used.
            val number = if (row.has("number") && !row.isNull("number")) jsString(row.opt("number")) else jsText(ordinal)
            g.episodes.add(Episode(
                id = "yani-ep:" + jsText(ordinal),
                number = number,
                ordinal = ordinal,
                order = orderOf(if (row.has("number")) row.opt("number") else null, ordinal),
                date = jsNumber(row.opt("date")),
                iframeUrl = (row.opt("iframe_url") as? String) ?: "",
                duration = jsNumber(row.opt("duration")).let { if (it.isNaN()) 0.0 else it }
            ))
        }
        // Серии — по order, затем ordinal; голоса — больше серий, затем озвучка раньше субтитров, затем имя.
        fun rank(k: String) = when (k) { "voice" -> 0; "subs" -> 1; else -> 2 }
        /**
         * Sizes are compared by subtraction, with more episodes first. The sort is stable, so full
         * ties keep first-seen order.
         */
        return groups.values.map { g ->
            val eps = g.episodes.sortedWith(compareBy({ it.order }, { it.ordinal }))
            Voice(g.key, g.player, g.name, g.kind, eps)
        }.sortedWith { a, b ->
            if (b.episodes.size != a.episodes.size) b.episodes.size - a.episodes.size
            else if (rank(a.kind) != rank(b.kind)) rank(a.kind) - rank(b.kind)
            else collator.compare(a.name, b.name)
        }
    }

    /** Только голоса плеера Kodik (без учёта регистра), в исходном порядке. */
    fun kodikOnly(voices: List<Voice>): List<Voice> =
        voices.filter { it.player.contains("kodik", ignoreCase = true) }

    /**
     * Найти голос по ключу; если точного нет — голос с той же озвучкой (часть после «::»)
     * на любом плеере.
     */
    fun voiceFor(voices: List<Voice>, key: String?): Voice? {
        if (key.isNullOrEmpty()) return null
        voices.firstOrNull { it.key == key }?.let { return it }
        val tail = key.split("::").getOrNull(1)
        // A key without "::" or with an empty dubbing part never matches across players.
        if (tail.isNullOrEmpty()) return null
        return voices.firstOrNull { it.key.split("::").getOrNull(1) == tail }
    }

    /**
     * Голос для ленты: выбранный по lastKey, иначе — с наибольшим числом серий.
     */
    fun followedVoice(voices: List<Voice>, lastKey: String?): Voice? {
        // A set lastKey with no matching voice gives null. There is no fallback to the largest
        // voice.
        if (!lastKey.isNullOrEmpty()) return voiceFor(voices, lastKey)
        // Strict ">" keeps the earliest voice on a tie.
        return voices.fold<Voice, Voice?>(null) { best, v ->
            if (best == null || v.episodes.size > best.episodes.size) v else best
        }
    }

    /**
     * Серии новее afterOrdinal, вышедшие в окне от now - windowMs до now + DAY_MS.
     *
     * Дата v1 в секундах → ×1000; серия без даты считается с датой 0.
     */
    fun freshEpisodes(
        voice: Voice,
        afterOrdinal: Double,
        now: Long,
        windowMs: Long = FRESH_WINDOW_MS
    ): List<Fresh> {
        // Only episodes strictly above afterOrdinal are kept. A date of 0 or NaN becomes 0, which
        // normally falls outside the window.
        val all = voice.episodes
            .filter { it.ordinal > afterOrdinal }
            .sortedBy { it.order }
            .map { Fresh(it.id, it.number, it.ordinal, it.order, (if (truthy(it.date)) it.date else 0.0) * 1000) }
        // Both ends are inclusive. For example, with now = 100·DAY_MS, dates from 86·DAY_MS to
        // 101·DAY_MS pass.
        return all.filter { it.date >= now - windowMs && it.date <= now + DAY_MS }
    }

    /**
     * Метка серии тайтла: slug|ordinal, без ключа озвучки.
     */
    fun toldKey(slug: String, ordinal: Double): String = slug + "|" + jsText(ordinal)

    /**
     * Метка серии подписки: toldKey, а при заданном ключе озвучки — с ним через «|».
     */
    fun followKey(slug: String, ordinal: Double, voiceKey: String?): String {
        val t = toldKey(slug, ordinal)
        // With slug "x", ordinal 12 and key "p::d": "x|12|p::d". Without a key: "x|12".
        return if (voiceKey != null) "$t|$voiceKey" else t
    }

    private fun followNewsEntry(followed: Followed, title: String, poster: String?, voice: Voice, fresh: List<Fresh>) =
        News(followed.slug, title, poster, voice.key, voice.name, fresh)

    /**
     * Новости подписки: в режиме «voice» — свежие серии одного голоса, в режиме «any» —
     * свежие серии всех голосов.
     */
    fun followNews(f: Followed, title: String, poster: String?, voices: List<Voice>, now: Long): List<News> {
        if (f.mode == "voice") {
            val voice = followedVoice(voices, f.lastKey) ?: return emptyList()
            val fr = freshEpisodes(voice, f.after, now)
            return if (fr.isNotEmpty()) listOf(followNewsEntry(f, title, poster, voice, fr)) else emptyList()
        }
        if (f.mode == "any") {
            val per = voices.map { v -> v to freshEpisodes(v, f.after, now) }.filter { it.second.isNotEmpty() }
            // Без «one» — своя запись на каждую озвучку.
            if (!f.one) return per.map { (v, fr) -> followNewsEntry(f, title, poster, v, fr) }
            // Владелец серии = самая ранняя дата по ordinal, ничья — первая озвучка списка.
            val own = HashMap<Double, Pair<Double, Int>>()
            per.forEachIndexed { i, (_, fr) ->
                for (e in fr) {
                    val got = own[e.ordinal]
                    if (got == null || e.date < got.first) own[e.ordinal] = e.date to i
                }
            }
            return per.mapIndexedNotNull { i, (v, fr) ->
                val mine = fr.filter { own[it.ordinal]?.second == i }
                if (mine.isEmpty()) null
                else followNewsEntry(f, title, poster, v, mine)
            }
        }
        // An unknown mode gives no news.
        return emptyList()
    }

    /**
     * Новости → уведомления. Вторым элементом — метки серий, взятые в этот прогон.
     */
    fun phoneNotices(
        items: List<Pair<News, Boolean>>,      // (news, метка с ключом озвучки)
        told: Set<String>,
        firstLook: Boolean,
        now: Long
    ): Pair<List<Notice>, List<String>> {
        // Sorts by the date of the last fresh episode, which is the highest order and not
        // necessarily the latest date. Items with no fresh episodes sort as 0, and equal dates
        // keep their input order.
        val order = items.sortedByDescending { (n, _) -> n.fresh.lastOrNull()?.date ?: 0.0 }
        val added = mutableListOf<Notice>()
        val claimed = mutableListOf<String>()
        for ((n, keyed) in order) {
            val fresh = n.fresh
            val keyOf = { e: Fresh -> followKey(n.slug, e.ordinal, if (keyed) n.voiceKey else null) }
            // A label already claimed by an earlier item in this run is skipped, so the same
            // episode label is notified at most once per run.
            val untold = fresh.filter { keyOf(it) !in told && keyOf(it) !in claimed }
            if (untold.isEmpty()) continue
            // Labels are claimed before the first-look filter, so episodes older than two days are
            // marked as told without ever producing a notice.
            claimed.addAll(untold.map(keyOf))
            // Первый осмотр: серии старше двух суток не показываем, но метки на них уже взяты.
            val shown = if (firstLook) untold.filter { it.date >= now - FIRST_LOOK_MS } else untold
            if (shown.isEmpty()) continue
            // The id includes now, so each run yields distinct ids.
            added.add(Notice(
                id = n.slug + "|" + jsText(shown.last().ordinal) + "|" + now,
                slug = n.slug,
                title = n.title,
                poster = n.poster,
                voiceKey = n.voiceKey,
                voiceName = n.voiceName,
                episodeId = shown.first().id,
                numbers = shown.map { it.number },
                date = shown.maxOf { it.date }
            ))
        }
        return added to claimed
    }
}
