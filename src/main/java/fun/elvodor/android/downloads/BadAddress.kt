/*
 * Defines an exception that always carries the fixed message "bad_address" and no other data.
 */
package `fun`.elvodor.android.downloads

class BadAddress : Exception("bad_address")
