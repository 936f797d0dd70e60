/*
 * Lazily builds one Updater and returns that same instance on every later call.
 */
package `fun`.elvodor.android.update

import android.content.Context
import android.os.Build
import java.io.File

/** One updater for the whole process. */
object Updates {
    @Volatile private var one: Updater? = null

    /**
     * The second null check under the lock stops two racing threads from each building one.
     */
    fun get(context: Context): Updater = one ?: synchronized(this) {
        one ?: Updater(
            File(context.applicationContext.noBackupFilesDir, "update"),
            HttpNet(),
            2020000,
            Build.VERSION.SDK_INT,
        ).also { one = it }
    }
}
