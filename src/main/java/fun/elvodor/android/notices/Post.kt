package `fun`.elvodor.android.notices

import org.json.JSONObject

/** A notification ready to post. */
data class Post(
    val tag: String,
    val channel: String,
    val title: String,
    val text: String,
    val sub: String? = null,
    val icon: String? = null,
    val open: JSONObject,
    val actions: List<Action>,
    val download: JSONObject? = null,
    val reply: String? = null,
    val silent: Boolean = false,
    val when_: Long = 0L,
)
