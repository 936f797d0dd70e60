package `fun`.elvodor.android.downloads

import org.json.JSONObject

// one episode to download, from either source
sealed interface Ask {
  data class Kodik(val iframeUrl: String, val ordinal: Int, val titleKey: String, val episodeId: String) : Ask
  data class Source2(val titleKey: String, val episodeId: String, val n: Int, val track: String) : Ask

  /**
   * Same tag values that json() writes: "elvodor2" for Source2, "elvodor" for Kodik.
   */
  val source get() = if (this is Source2) "elvodor2" else "elvodor"

  // JSON form, tagged with the source
  fun json(): JSONObject = when (val a = this) {
    is Kodik -> JSONObject()
      .put("source", "elvodor")
      .put("iframeUrl", a.iframeUrl)
      .put("ordinal", a.ordinal)
      .put("titleKey", a.titleKey)
      .put("episodeId", a.episodeId)
    is Source2 -> JSONObject()
      .put("source", "elvodor2")
      .put("titleKey", a.titleKey)
      .put("episodeId", a.episodeId)
      .put("n", a.n)
      .put("track", a.track)
  }
}
