/*
 * Closed set of four action constants, whose ordinals follow declaration order from WATCH to OPEN.
 */
package `fun`.elvodor.android.notices

enum class Action {
  WATCH,
  DOWNLOAD,
  REPLY,
  OPEN
}
