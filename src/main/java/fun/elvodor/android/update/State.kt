package `fun`.elvodor.android.update

/** What the updater is doing. */
data class State(
    val phase: Phase = Phase.IDLE,
    val checkedAt: Long? = null,
    val feed: Feed? = null,
    val downloaded: Long = 0,
    val total: Long = 0,
    val fail: Fail? = null,
    val shortfall: Long = 0,
)
