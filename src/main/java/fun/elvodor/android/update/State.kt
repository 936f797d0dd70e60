package `fun`.elvodor.android.update

/** What the updater is doing. */
data class State(
    val phase: Phase = Phase.IDLE,
    val checkedAt: Long? = null,
    val feed: Feed? = null,
    val done: Long = 0,
    val total: Long = 0,
    val error: Fail? = null,
    val need: Long = 0,
)
