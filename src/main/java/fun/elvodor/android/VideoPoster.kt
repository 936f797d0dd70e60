package `fun`.elvodor.android

import android.graphics.Bitmap

/**
 * A single-pixel poster for videos, kept as an ARGB int array and as a `Bitmap`.
 */
object VideoPoster {

    // Width and height of the poster in pixels.
    const val SIZE = 1

    /** The poster's ARGB pixels. */
    fun pixels(): IntArray = IntArray(SIZE)

    /** The poster as a bitmap built from [pixels]. */
    fun bitmap(): Bitmap =
        Bitmap.createBitmap(pixels(), SIZE, SIZE, Bitmap.Config.ARGB_8888)
}
