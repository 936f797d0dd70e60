// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor.annotation

/** Names a plugin for the page and lists its permission aliases. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(
    val name: String = "",
    val permissions: Array<Permission> = [],
)

/** One permission alias and the manifest permissions behind it. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(
    val alias: String = "",
    val strings: Array<String> = [],
)

/** Marks the method a permission request answers to; it takes the waiting PluginCall. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
