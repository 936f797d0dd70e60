package `fun`.elvodor.android

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A stable per-install identifier, generated once and remembered, so the
 * same device keeps the same id across launches: a random UUID in
 * app-private, non-backed-up storage.
 */
object DeviceId {
    private const val FILE = "device.id"

    @Volatile
    private var known: String? = null

    /** The stable id for this install, creating it on first ask. */
    @Synchronized
    fun get(context: Context): String? {
        // The cached id skips file access after the first success; a failed write leaves it null,
        // so the next call tries again.
        known?.let { return it }
        val file = File(context.noBackupFilesDir, FILE)
        val existing =
            try {
                // A blank or unreadable file counts as absent, and a fresh id is written over it.
                if (file.exists()) file.readText().trim().takeIf { it.isNotEmpty() } else null
            } catch (_: Exception) {
                null
            }
        if (existing != null) {
            known = existing
            return existing
        }
        val fresh = UUID.randomUUID().toString()
        return try {
            file.writeText(fresh)
            known = fresh
            fresh
        } catch (_: Exception) {
            null
        }
    }
}
