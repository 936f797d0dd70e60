package `fun`.elvodor.android.downloads

// Se lanza cuando el Stop ya se ha detenido.
class Stopped : Exception("stopped")
