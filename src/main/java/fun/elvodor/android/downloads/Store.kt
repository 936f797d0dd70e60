package `fun`.elvodor.android.downloads

import org.json.JSONObject
import java.io.File

// Lectura y escritura de JSON en disco.
object Store {

    /**
     * A missing, unreadable or malformed file always gives null.
     */
    fun readJson(file: File): JSONObject? {
        try {
            if (file.isFile) {
                return JSONObject(file.readText())
            }
        } catch (_: Exception) {
        }
        return null
    }

    // Escritura atomica (tmp + rename): un kill a mitad no deja el archivo roto.
    fun writeJson(file: File, value: JSONObject): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(value.toString())
            // If the rename fails, delete the target and retry once. The result is that retry's
            // outcome.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            } else {
                true
            }
        } catch (_: Exception) {
            false
        }
    }
}
