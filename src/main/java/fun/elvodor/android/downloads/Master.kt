package `fun`.elvodor.android.downloads

/**
 * A master playlist: its quality variants, its audio renditions and the declared version, with
 * every address already absolute.
 */
data class Master(
    val variants: List<Variant>,
    val audio: List<Rendition>,
    val version: Int?,
) : Playlist
