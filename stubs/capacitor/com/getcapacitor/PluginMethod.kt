// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor

/** Marks a plugin method the page can call; it takes one PluginCall. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/** Where a plugin's permission alias stands. */
enum class PermissionState { GRANTED, DENIED, PROMPT }
