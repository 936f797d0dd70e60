package `fun`.elvodor.android

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's session, handed to native code (downloads, chat replies) and read back.
 *
 * get()
 *   → { value? }                    the stored session JSON, or nothing
 * set({ value? })
 *   → { ok }                        stores it; a missing or empty value forgets it
 */
@CapacitorPlugin(name = "ElvodorSession")
class SessionPlugin : Plugin() {
    @PluginMethod
    fun get(call: PluginCall) {
        val value = Sessions.of(context).get()
        call.resolve(JSObject().apply { if (value != null) put("value", value) })
    }

    @PluginMethod
    fun set(call: PluginCall) {
        call.resolve(JSObject().put("ok", Sessions.of(context).set(call.getString("value"))))
    }
}
