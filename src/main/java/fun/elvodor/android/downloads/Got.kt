/*
 * A sealed result with three cases: Source2 and Kodik carry addresses and segment Marks, while
 * Refused carries only a code.
 */
package `fun`.elvodor.android.downloads

sealed interface Got {
    data class Source2(val master: String, val audio: String, val segments: Marks, val expiresAt: Long?) : Got
    data class Kodik(val links: Map<String, String>, val qualities: List<Int>, val segments: Marks) : Got
    data class Refused(val code: String) : Got
}
