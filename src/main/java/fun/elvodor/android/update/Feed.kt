package `fun`.elvodor.android.update

/** One release as the signed feed announces it ([Feeds.read] builds it). */
data class Feed(
    val version: String,
    val versionCode: Int,
    val file: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
    val publishedAt: String?,
)
