package `fun`.elvodor.android.update

/**
 * Фазы обновления; [word] — имя фазы строкой.
 */
enum class Phase(val word: String) {
    /**
     * Each word equals its constant's name in lowercase.
     */
    IDLE("idle"),
    CHECKING("checking"),
    LATEST("latest"),
    AVAILABLE("available"),
    DOWNLOADING("downloading"),
    READY("ready"),
    INSTALLING("installing"),
    ERROR("error"),
}
