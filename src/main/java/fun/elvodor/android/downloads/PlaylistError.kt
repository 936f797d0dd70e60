/*
 * Exception whose message is exactly the code string it receives.
 */
package `fun`.elvodor.android.downloads

class PlaylistError(code: String) : Exception(code)
