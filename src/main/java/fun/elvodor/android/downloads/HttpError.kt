/*
 * Wraps an HTTP status code in an exception whose message is "http_" followed by that code, for
 * example "http_404".
 */
package `fun`.elvodor.android.downloads

class HttpError(val status: Int) : Exception("http_$status")
