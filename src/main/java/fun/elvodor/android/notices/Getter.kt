package `fun`.elvodor.android.notices

import `fun`.elvodor.android.Answer

/**
 * Callers depend only on this single GET and the Answer it returns.
 */
interface Getter {
    /** One GET of [url] with the given request [headers]. */
    fun get(url: String, headers: Map<String, String>): Answer
}
