package `fun`.elvodor.android.downloads

import org.json.JSONException
import java.util.concurrent.ExecutionException

// Resuelve la Ask; null si no hay ruta o el intento fallo.
fun interface Resolver {
    /**
     * It declares InterruptedException, so it can block. Keep calls off the main thread.
     */
    @Throws(Stopped::class, InterruptedException::class, ExecutionException::class, JSONException::class)
    fun resolve(ask: Ask, stop: Stop): Got?

}
