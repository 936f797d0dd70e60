package `fun`.elvodor.android

/** What came back. Either the wire's verdict, or why there is none. */
sealed interface Answer {
    /** A response from the platform. */
    data class Reply(val status: Int, val body: String?) : Answer

    /** No verdict at all. */
    data class Failed(val why: String) : Answer
}
