package `fun`.elvodor.android.downloads

data class ThisBuild(val version: String, val platform: String?) {
  companion object {
    /**
     * The literal is never empty, so platform here is always "android", never null.
     */
    val app: ThisBuild = ThisBuild("2.2.0", if ("android".isNotEmpty()) "android" else null)
  }
}
