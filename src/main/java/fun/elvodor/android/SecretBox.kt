package `fun`.elvodor.android

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * One string in a private file of app-private, non-backed-up storage, as [DeviceId] keeps its
 * id. A write goes to a side file that replaces the kept one only once complete, so a killed
 * write never leaves half a value.
 */
class SecretBox(context: Context, name: String) : SessionStore {
    private val file = File(context.noBackupFilesDir, name)
    private val side = File(context.noBackupFilesDir, "$name.new")

    // Nothing kept, an empty file or an unreadable one all read as null.
    @Synchronized
    override fun read(): String? =
        try {
            if (file.exists()) file.readText().takeIf { it.isNotEmpty() } else null
        } catch (_: Exception) {
            null
        }

    @Synchronized
    override fun write(value: String?): Boolean =
        try {
            if (value.isNullOrEmpty()) {
                !file.exists() || file.delete()
            } else {
                FileOutputStream(side).use {
                    it.write(value.toByteArray(Charsets.UTF_8))
                    it.fd.sync()
                }
                side.renameTo(file)
            }
        } catch (_: Exception) {
            false
        }
}
