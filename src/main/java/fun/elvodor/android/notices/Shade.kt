/*
 * Declares the notification surface the notices code posts to, and computes PendingIntent flags
 * for notification actions.
 */
package `fun`.elvodor.android.notices

import android.app.PendingIntent
import android.os.Build

interface Shade {
    /** Можно ли вообще показывать уведомления. */
    fun canNotify(): Boolean

    fun active(): List<String>

    fun post(p: Post)

    fun cancel(tag: String)
}

fun actionFlags(mutable: Boolean, sdk: Int): Int =
    (if (mutable) {
        // FLAG_MUTABLE exists only from API S; older versions get no mutability flag, and every
        // result adds FLAG_UPDATE_CURRENT.
        if (sdk >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    } else {
        PendingIntent.FLAG_IMMUTABLE
    }) or PendingIntent.FLAG_UPDATE_CURRENT
