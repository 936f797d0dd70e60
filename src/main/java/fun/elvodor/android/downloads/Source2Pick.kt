package `fun`.elvodor.android.downloads

// Eleccion del source 2: calidad, variante y pista de audio.
data class Source2Pick(val quality: Int, val variant: Variant, val audio: Rendition)
