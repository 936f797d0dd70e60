package `fun`.elvodor.android.update

/**
 * Why the updater stopped; [word] is the reason as a string.
 */
enum class Fail(val word: String) {
    /**
     * Each word equals its constant's name in lowercase.
     */
    OFFLINE("offline"),
    FEED("feed"),
    SIGNATURE("signature"),
    UNSUPPORTED("unsupported"),
    SPACE("space"),
    CHECKSUM("checksum"),
    INSTALL("install"),
    ABORTED("aborted"),
    BLOCKED("blocked"),
    CONFLICT("conflict"),
}
