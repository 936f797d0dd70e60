package `fun`.elvodor.android

// Snapshot of what is playing, shown in the media session and its notification.
data class MediaInfo(
    val title: String,
    val subtitle: String,
    val artwork: String?,
    val duration: Double,
    val position: Double,
    val playing: Boolean,
    val rate: Double,
    val next: Boolean,
)
