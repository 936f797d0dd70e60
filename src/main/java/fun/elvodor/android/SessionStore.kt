package `fun`.elvodor.android

/** One kept string: a secret, the session JSON, the pulse keys. */
interface SessionStore {
    /** The kept value, or null when there is none. */
    fun read(): String?

    /** Replaces the kept value; null or empty forgets it. Answers whether that worked. */
    fun write(value: String?): Boolean
}
