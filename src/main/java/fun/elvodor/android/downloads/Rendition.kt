package `fun`.elvodor.android.downloads

// Pista alternativa de una lista m3u8: uri, nombre, grupo e idioma.
data class Rendition(
    val uri: String,
    val name: String,
    val group: String,
    val language: String,
)
