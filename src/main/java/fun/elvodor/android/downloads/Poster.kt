package `fun`.elvodor.android.downloads

import `fun`.elvodor.android.Answer

// POST con cuerpo y cabeceras (nombre -> valor); la implementacion se inyecta desde fuera.
fun interface Poster {
    /**
     * Headers map each name to one value, so a repeated header cannot be expressed.
     */
    fun post(url: String, body: String, headers: Map<String, String>, timeoutMs: Int): Answer
}
