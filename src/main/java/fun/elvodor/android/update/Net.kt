package `fun`.elvodor.android.update

/** Шов сети. */
interface Net {
    /**
     * Прочесть `url`. `null` — не получилось вовсе (адрес не разрешён, таймаут,
     * обрыв). Иначе Reply с живым телом, которое зовущий ОБЯЗАН закрыть.
     *
     * [from] > 0 — со смещением; итог читай по фактическому статусу.
     */
    fun get(url: String, from: Long = 0): Reply?
}
