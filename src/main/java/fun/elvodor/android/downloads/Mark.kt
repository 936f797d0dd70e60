package `fun`.elvodor.android.downloads

// A span from start to end.
data class Mark(val start: Double, val end: Double)
