/*
 * Value returned by Queue.enqueue, pairing an added Int with a started flag.
 */
package `fun`.elvodor.android.notices

data class Queued(val added: Int, val started: Boolean)
