package `fun`.elvodor.android.notices

import org.json.JSONArray
import org.json.JSONObject

/**
 * The API's answer to `GET {base}/app/pulse`: what is unread for the account, the cursor the next
 * ask sends as `since`, and the items that came after the last cursor.
 */
class Pulse(
    val at: String,
    val messages: Int,
    val bell: Int,
    val friends: Int,
    private val items: JSONArray,
) {
    companion object {
        /** The answer, or null when [body] is not a JSON object or its `at` is not a string. */
        fun parse(body: String?): Pulse? {
            val o = try {
                JSONObject(body ?: return null)
            } catch (_: Exception) {
                return null
            }
            val at = o.opt("at") as? String ?: return null
            return Pulse(at, o.optInt("messages"), o.optInt("bell"), o.optInt("friends"),
                o.optJSONArray("items") ?: JSONArray())
        }

        /**
         * One notice per chat with messages, one per bell or friend item and one per card. A kind
         * that [kinds] turns off posts nothing; an item without its `at` is dated [now].
         */
        fun posts(b: Pulse, kinds: Map<String, Boolean>, now: Long): List<Post> {
            val chats = LinkedHashMap<String, MutableList<JSONObject>>()
            val notes = mutableListOf<Post>()
            for (i in 0 until b.items.length()) {
                val x = b.items.optJSONObject(i) ?: continue
                val kind = x.opt("kind") as? String
                val id = x.opt("id") as? String
                val at = (x.opt("at") as? Number)?.toLong() ?: now
                when {
                    kind == "message" && kinds["messages"] != false ->
                        (x.opt("chat") as? String)?.let { chats.getOrPut(it) { mutableListOf() } += x }
                    (kind == "bell" || kind == "friend") && kinds["social"] != false && id != null -> notes += Post(
                        tag = "note:$kind:$id",
                        channel = "social",
                        title = x.optString("title"),
                        text = x.optString("text"),
                        open = JSONObject().put("kind", kind).put("id", id)
                            .apply { (x.opt("url") as? String)?.let { put("url", it) } },
                        actions = listOf(Action.OPEN),
                        when_ = at,
                    )
                    kind == "card" && kinds["cards"] != false && id != null -> notes += Post(
                        tag = "card:$id",
                        channel = "cards",
                        title = x.optString("title"),
                        text = x.optString("text"),
                        icon = x.opt("icon") as? String,
                        open = JSONObject().put("kind", "card").put("id", id),
                        actions = emptyList(),
                        when_ = at,
                    )
                }
            }
            // Several messages of one chat become one notice that counts them.
            return chats.map { (chat, list) ->
                val last = list.last()
                Post(
                    tag = "chat:$chat",
                    channel = "messages",
                    title = last.optString("title"),
                    text = if (list.size == 1) last.optString("text") else Words.newMessages(list.size),
                    open = JSONObject().put("kind", "chat").put("chat", chat),
                    actions = listOf(Action.REPLY, Action.OPEN),
                    reply = chat,
                    when_ = (last.opt("at") as? Number)?.toLong() ?: now,
                )
            } + notes
        }
    }
}
