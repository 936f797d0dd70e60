// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException

/**
 * The base of every plugin. The bridge hands it over before [load]; the activity's lifecycle
 * reaches the `handleOn…` hooks; events go to the page's listeners through [notifyListeners].
 */
open class Plugin {
    lateinit var bridge: Bridge
        internal set

    val context: Context get() = bridge.context
    val activity: Activity get() = bridge.activity

    private val lock = Any()
    private val listeners = HashMap<String, MutableList<(JSObject) -> Unit>>()
    private val retained = HashMap<String, MutableList<JSObject>>()
    private val asked = HashSet<String>()

    open fun load() {}
    open fun handleOnStart() {}
    open fun handleOnResume() {}
    open fun handleOnPause() {}
    open fun handleOnStop() {}
    open fun handleOnDestroy() {}
    open fun handleOnNewIntent(intent: Intent?) {}

    fun notifyListeners(event: String, data: JSObject?) = notifyListeners(event, data, false)

    /**
     * Delivers on the calling thread; with [retainUntilConsumed] and nobody listening, the event
     * is kept for the first listener.
     */
    fun notifyListeners(event: String, data: JSObject?, retainUntilConsumed: Boolean) {
        val value = data ?: JSObject()
        val now = synchronized(lock) {
            val subscribers = listeners[event].orEmpty().toList()
            if (subscribers.isEmpty() && retainUntilConsumed) retained.getOrPut(event) { mutableListOf() } += value
            subscribers
        }
        now.forEach { it(value) }
    }

    fun hasListeners(event: String): Boolean = synchronized(lock) { !listeners[event].isNullOrEmpty() }

    internal fun addListener(event: String, listener: (JSObject) -> Unit) {
        val kept = synchronized(lock) {
            listeners.getOrPut(event) { mutableListOf() } += listener
            retained.remove(event)
        }
        kept?.forEach(listener)
    }

    /** All the alias's permissions granted: GRANTED; refused after a request: DENIED; else PROMPT. */
    fun getPermissionState(alias: String): PermissionState = when {
        strings(alias).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } ->
            PermissionState.GRANTED
        synchronized(lock) { alias in asked } -> PermissionState.DENIED
        else -> PermissionState.PROMPT
    }

    /** Asks the activity for the alias's permissions; the answer calls [callbackName] with [call]. */
    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) =
        bridge.ask(this, alias, strings(alias), call, callbackName)

    internal fun permissionAnswered(alias: String, call: PluginCall, callbackName: String) {
        synchronized(lock) { asked += alias }
        try {
            val method = javaClass.getDeclaredMethod(callbackName, PluginCall::class.java)
            method.isAccessible = true
            method.invoke(this, call)
        } catch (e: InvocationTargetException) {
            call.reject(e.targetException.message ?: "error")
        } catch (e: ReflectiveOperationException) {
            call.reject("$callbackName is not a permission callback")
        }
    }

    private fun strings(alias: String): Array<String> =
        javaClass.getAnnotation(CapacitorPlugin::class.java)?.permissions
            ?.firstOrNull { it.alias == alias }?.strings ?: emptyArray()
}
