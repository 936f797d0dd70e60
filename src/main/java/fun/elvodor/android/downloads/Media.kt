package `fun`.elvodor.android.downloads

/**
 * A media playlist: `local` is the text rewritten to name the local files, `files` what to fetch
 * for them, and `duration` the sum of its segments in seconds.
 */
data class Media(
    val local: String,
    val files: List<PlaylistFile>,
    val duration: Double,
) : Playlist
