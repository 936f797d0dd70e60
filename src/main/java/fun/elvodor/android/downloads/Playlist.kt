/*
 * Marker interface with no members for implementers to provide.
 */
package `fun`.elvodor.android.downloads

interface Playlist
