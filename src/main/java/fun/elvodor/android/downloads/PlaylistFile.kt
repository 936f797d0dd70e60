/*
 * Immutable record of a name, a url and a kind.
 */
package `fun`.elvodor.android.downloads

data class PlaylistFile(
    val name: String,
    val url: String,
    val kind: String,
)
