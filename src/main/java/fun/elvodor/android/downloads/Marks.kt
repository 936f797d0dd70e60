package `fun`.elvodor.android.downloads

import org.json.JSONObject

// An episode's named skip spans (opening, ending, ...), as the API and the page send them under
// "segments": {"opening": {"start": 60, "end": 150}, ...}.
data class Marks(val spans: Map<String, Mark>) {

    // Written back in the shape it came in.
    fun json(): JSONObject = JSONObject().also { o ->
        for ((name, m) in spans) o.put(name, JSONObject().put("start", m.start).put("end", m.end))
    }

    companion object {
        /**
         * Keeps each entry whose start and end are finite with 0 <= start < end; null gives none.
         */
        fun of(o: JSONObject?): Marks {
            val spans = LinkedHashMap<String, Mark>()
            val names = o?.keys() ?: return Marks(spans)
            for (name in names) {
                val e = o.optJSONObject(name) ?: continue
                val start = e.optDouble("start", Double.NaN)
                val end = e.optDouble("end", Double.NaN)
                if (start.isFinite() && end.isFinite() && start >= 0 && start < end) spans[name] = Mark(start, end)
            }
            return Marks(spans)
        }
    }
}
