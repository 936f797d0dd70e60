/*
 * Pairs a version string with an optional platform; the companion holds one fixed instance,
 * version 2.2.0 on android.
 */
package `fun`.elvodor.android.downloads

data class ThisBuild(val version: String, val platform: String?) {
  companion object {
    val app: ThisBuild = ThisBuild("2.2.0", "android")
  }
}
