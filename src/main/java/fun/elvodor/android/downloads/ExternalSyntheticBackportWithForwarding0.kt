/*
 * An empty class with no members or behaviour of its own.
 */
package `fun`.elvodor.android.downloads

class `Engine$$ExternalSyntheticBackportWithForwarding0`
