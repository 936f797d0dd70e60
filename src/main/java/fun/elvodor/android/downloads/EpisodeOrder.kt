/*
 * Orders JSON objects by their numeric "order" field, counting a missing value as 0.
 */
package `fun`.elvodor.android.downloads

import org.json.JSONObject

class EpisodeOrder : Comparator<JSONObject> {
        override fun compare(a: JSONObject, b: JSONObject) =
            a.optDouble("order", 0.0).compareTo(b.optDouble("order", 0.0))
    }
