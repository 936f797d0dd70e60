/*
 * Builds the Russian notification wording: plural forms, compact lists of episode numbers, release
 * titles and message counts. It also holds the timing rules for a late check and for quiet hours.
 * The object keeps no state, and all times are in milliseconds. Episode strings are parsed and
 * formatted through Follow.jsNumber and Follow.jsText.
 */
package `fun`.elvodor.android.notices

import kotlin.math.max

object Words {
    /**
     * Three-form plural by last digits: 1 and 21 pick one, 2–4 and 22 pick few, and 0, 5–20 and
     * 11–14 pick many.
     */
    fun plural(n: Int, one: String, few: String, many: String): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1 && mod100 != 11 -> one
            mod10 in 2..4 && mod100 !in 12..14 -> few
            else -> many
        }
    }

    /** Склеивает подряд идущие целые номера в диапазоны: «1–3, 5». */
    fun ranges(episodes: List<String>): String {
        // Blank entries are dropped, the rest parsed, NaN, infinite and negative values removed,
        // duplicates merged and the list sorted ascending.
        val numbers =
            episodes
                .filter { it.trim().isNotEmpty() }
                .map { Follow.jsNumber(it) }
                .filter { !it.isNaN() && !it.isInfinite() && it >= 0 }
                .distinct()
                .sorted()
        val parts = mutableListOf<String>()
        var i = 0
        while (i < numbers.size) {
            val start = numbers[i]
            var end = start
            // Дробные номера в диапазоны не сливаем.
            if (end == kotlin.math.floor(end)) {
                // Merging continues only across whole numbers that differ by exactly one, e.g.
                // "3","1","2","5","5.5" gives the parts 1–3, 5 and 5.5.
                while (i + 1 < numbers.size &&
                    numbers[i + 1] == kotlin.math.floor(numbers[i + 1]) &&
                    numbers[i + 1] == end + 1
                ) {
                    end = numbers[i + 1]
                    i++
                }
            }
            parts +=
                if (end == start) {
                    Follow.jsText(start)
                } else {
                    "${Follow.jsText(start)}–${Follow.jsText(end)}"
                }
            // Steps past the last number merged into the current part.
            i++
        }
        return parts.joinToString(", ")
    }

    fun episodesOut(title: String, numbers: List<String>): String =
        if (numbers.size == 1) {
            val one = numbers[0].trim()
            when {
                // A single whole number "12" gives an ordinal phrase, a blank gives the generic
                // phrase, and anything else such as "12.5" is used verbatim.
                WHOLE.matches(one) -> "Вышла $one-я серия «$title»"
                one.isEmpty() -> "Вышла новая серия «$title»"
                else -> "Вышла серия $one «$title»"
            }
        } else {
            // If nothing parses, the non-blank raw strings are joined instead; the generic plural
            // title appears only when all are blank.
            val list = ranges(numbers).ifEmpty { numbers.filter { it.isNotBlank() }.joinToString(", ") }
            if (list.isEmpty()) "Вышли новые серии «$title»" else "Вышли серии $list «$title»"
        }

    fun newMessages(n: Int): String = "$n ${plural(n, "новое сообщение", "новых сообщения", "новых сообщений")}"

    const val LATE_MS: Long = 8 * 3_600_000L

    /** Сколько держится уже поставленная отметка об опоздании. */
    const val LATE_SHOWN_MS: Long = 3 * 24 * 3_600_000L

    /** Опоздала ли проверка.
     *
     *  Отсчёт от последнего признака жизни или от постановки, но не раньше загрузки.
     */
    fun late(alive: Long?, scheduledAt: Long?, lateAt: Long?, bootAt: Long, now: Long): Boolean {
        // An existing late mark stays for three days, whatever activity follows.
        if (lateAt != null && now - lateAt < LATE_SHOWN_MS) return true
        // Counts from the last sign of life, else from scheduling; with neither the check is never
        // late.
        val missed = alive ?: scheduledAt ?: return false
        // Time before bootAt is not counted, e.g. scheduled 10 h ago but booted 2 h ago means 2 h
        // elapsed, so not late.
        return now - max(missed, bootAt) > LATE_MS
    }

    private val WHOLE = Regex("^\\d+$")

    /** Тихие часы могут переходить через полночь. */
    fun inQuiet(on: Boolean, from: Int, to: Int, hour: Int): Boolean {
        // Equal bounds mean no quiet hours; from 22 to 7, hours 22–23 and 0–6 are quiet and 7 is
        // not.
        if (!on || from == to) return false
        return if (from < to) hour in from until to else hour >= from || hour < to
    }
}
