// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor

/** One call from the page: its options as [data], answered once through resolve or reject. */
class PluginCall internal constructor(
    val data: JSObject,
    private val answer: (data: JSObject?, error: String?) -> Unit,
) {
    fun getString(name: String): String? = data.opt(name) as? String

    fun getBoolean(name: String, default: Boolean? = null): Boolean? = data.opt(name) as? Boolean ?: default

    fun getInt(name: String, default: Int? = null): Int? = (data.opt(name) as? Number)?.toInt() ?: default

    fun getObject(name: String): JSObject? = data.optJSONObject(name)?.let { JSObject.fromJSONObject(it) }

    fun getArray(name: String): JSArray? = data.optJSONArray(name)?.let { JSArray(it.toString()) }

    fun resolve() = resolve(null)

    fun resolve(result: JSObject?) = answer(result ?: JSObject(), null)

    fun reject(message: String) = answer(null, message)
}
