/*
 * Immutable value holding one stream's uri, bandwidth, pixel size, audio group and codecs,
 * compared field by field.
 */
package `fun`.elvodor.android.downloads

data class Variant(
  val uri: String,
  val bandwidth: Long,
  val height: Int,
  val width: Int,
  val audioGroup: String,
  val codecs: String,
)
