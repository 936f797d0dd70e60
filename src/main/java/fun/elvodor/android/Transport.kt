package `fun`.elvodor.android

/**
 * Sends one POST exchange with headers, kept behind an interface so the wire can be replaced.
 */
fun interface Transport {
    fun post(url: String, body: String, headers: Map<String, String>): Answer
}
