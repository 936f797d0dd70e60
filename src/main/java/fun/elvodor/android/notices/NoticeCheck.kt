package `fun`.elvodor.android.notices

import `fun`.elvodor.android.Answer
import `fun`.elvodor.android.SessionStore
import `fun`.elvodor.android.downloads.ApiContext
import `fun`.elvodor.android.downloads.Store
import `fun`.elvodor.android.downloads.ThisBuild
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.LinkedHashSet

class NoticeCheck(
    private val dir: File,
    private val keys: SessionStore,
    private val get: Getter,
    private val shade: Shade,
    private val queue: (() -> Queue?)?,
    private val allowedBase: (url: String) -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val hour: () -> Int = { java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) },
    private val catalogue: String = CATALOGUE,
    private val bootAt: () -> Long = { 0L },
    private val front: () -> Boolean = { false },
    private val self: ThisBuild = ThisBuild.app
) {
    data class Summary(
        val titles: Int,
        val told: Int,
        val posted: Int,
        val queued: Int,
        val pulse: String)

    private val followFile = File(dir, "follow.json")
    private val settingsFile = File(dir, "settings.json")
    private val stateFile = File(dir, "state.json")
    private val pulseFile = File(dir, "pulse.json")
    private val aliveFile = File(dir, "alive.json")

    fun setFollow(o: JSONObject) { synchronized(LOCK) { Store.writeJson(followFile, o) } }
    fun setSettings(o: JSONObject) { synchronized(LOCK) { Store.writeJson(settingsFile, o) } }
    fun api(): ApiContext? = synchronized(LOCK) { ApiContext.of(Store.readJson(followFile)?.optJSONObject("api"), self) }
    fun account(): String? = synchronized(LOCK) { Store.readJson(followFile)?.opt("account") as? String }

    // The stamp is unique per call, so a run that read the older pulse record will not write it
    // back over this one.
    fun setKey(o: JSONObject?) {
        synchronized(LOCK) {
            keys.write(o?.toString())
            val since = o?.opt("issuedAt") as? String
            Store.writeJson(pulseFile, JSONObject()
                .put("status", if (o == null) "none" else "new")
                .put("since", since ?: JSONObject.NULL)
                .put("absentUntil", 0)
                .put("stamp", "${clock()}-${System.nanoTime()}"))
        }
    }

    /**
     * Clears everything kept for the signed-out account and cancels every
     * notification it still shows. The generation is raised so a run in
     * flight cannot repost or rewrite what was just erased.
     */
    fun forget() {
        synchronized(LOCK) {
            generation += 1
            val shown = state().optJSONArray("shown") ?: JSONArray()
            // Shown tags and the shade's active ones are joined, so none is cancelled twice.
            val ids = (0 until shown.length()).map { shown.optString(it) }.filter(String::isNotEmpty).toMutableSet()
            ids += shade.active()
            for (id in ids) shade.cancel(id)
            keys.write(null)
            for (f in listOf(followFile, settingsFile, stateFile, pulseFile, aliveFile)) f.delete()
        }
    }

    fun status(scheduled: Boolean): JSONObject = synchronized(LOCK) {
        val s = state()
        val last = (s.opt("lastRun") as? Number)?.toLong()
        val sched = (s.opt("scheduledAt") as? Number)?.toLong()
        val a = Store.readJson(aliveFile)
        val beatAt = (a?.opt("at") as? Number)?.toLong() ?: last
        val lateAt = (a?.opt("lateAt") as? Number)?.toLong()
        // Lateness is reported only while the worker is scheduled; with no alive file the beat
        // falls back to lastRun.
        val late = scheduled && Words.late(beatAt, sched, lateAt, bootAt(), clock())
        val pulse = Store.readJson(pulseFile)?.opt("status") as? String ?: "none"
        JSONObject()
            .put("lastRun", last ?: JSONObject.NULL)
            .put("late", late)
            .put("pulse", pulse)
            .put("scheduled", scheduled)
    }

    /** Records when the worker was first scheduled; later calls keep the first time. */
    fun scheduled() {
        synchronized(LOCK) {
            val s = state()
            if (!s.has("scheduledAt")) Store.writeJson(stateFile, s.put("scheduledAt", clock()))
        }
    }

    /**
     * Records that the app was alive just now, and marks the previous beat as
     * late when it lies too far back. Does nothing until something is followed.
     */
    fun alive() {
        synchronized(LOCK) {
            if (!followFile.exists()) return
            val now = clock()
            val a = Store.readJson(aliveFile) ?: JSONObject()
            val s = state()
            val prior = (a.opt("at") as? Number)?.toLong()
                ?: (s.opt("lastRun") as? Number)?.toLong()
                ?: (s.opt("scheduledAt") as? Number)?.toLong()
            // More than eight hours since the last beat (or since boot) counts as late.
            val gap = prior?.let { now - maxOf(it, bootAt()) } ?: 0L
            // Example: last beat at 01:00, boot at 05:00, now 14:00 gives a gap of 9 hours, so
            // lateAt is set. With no earlier time at all the gap is 0.
            if (gap > Words.LATE_MS) a.put("lateAt", now)
            Store.writeJson(aliveFile, a.put("at", now))
        }
    }

    fun run(replay: Boolean = false): Summary {
        // A run already in progress makes this call return at once with zeros and "busy" instead
        // of waiting.
        if (!RUN.tryLock()) return Summary(0, 0, 0, 0, "busy")
        try {
            val now = clock()
            val gen: Int
            val follow: JSONObject?
            val settings: JSONObject
            var s: JSONObject
            val p: JSONObject
            // Inputs are read under LOCK as a snapshot; the network work that follows runs outside
            // it, so setKey and forget are not held up.
            synchronized(LOCK) {
                gen = generation
                follow = Store.readJson(followFile)
                settings = Store.readJson(settingsFile) ?: JSONObject()
                s = state()
                p = Store.readJson(pulseFile) ?: JSONObject().put("status", "none")
            }
            val account = follow?.opt("account") as? String
            // A different account starts from empty state, keeping only scheduledAt (or now), so
            // told, shown and cached titles of another account are never reused.
            if (s.opt("account") as? String != account) {
                s = JSONObject().put("account", account ?: JSONObject.NULL)
                    .put("scheduledAt", s.opt("scheduledAt") ?: now)
            }
            alive()
            s.remove("lateAt")
            s.put("lastRun", now)
            // A replay forgets what was told, so everything is told again.
            if (replay) s.put("told", JSONArray()).put("looked", true)
            val kinds = kindsOf(settings)
            val quiet = settings.optJSONObject("quiet")
            // Quiet hours are on by default, from 23 to 8.
            val inQuiet = Words.inQuiet(
                quiet?.optBoolean("on", true) ?: true,
                quiet?.optInt("from", 23) ?: 23,
                quiet?.optInt("to", 8) ?: 8,
                hour()
            )
            val granted = shade.canNotify()
            // Tags keep insertion order, and post() removes before adding, so a reposted tag moves
            // to the end and outlasts the takeLast(SHOWN_MAX) trim below.
            val shown = s.optJSONArray("shown").let { a ->
                LinkedHashSet<String>().apply { if (a != null) for (i in 0 until a.length()) add(a.optString(i)) }
            }
            var posted = 0
            // Posts only while no forget() has happened since this run began.
            val post: (Post) -> Unit = { notice ->
                if (generation == gen) {
                    // In quiet hours a notice is still posted, only silently.
                    shade.post(if (inQuiet) notice.copy(silent = true) else notice)
                    shown.remove(notice.tag); shown.add(notice.tag); posted++
                }
            }

            val ep = if (follow != null && account != null)
                // Episodes are still checked with notices off, so rows with auto-download can
                // queue.
                episodes(follow, s, now, granted && kinds["episodes"] != false, post)
            else Triple(0, 0, 0)

            val pulse = if (account == null) "none" else pulse(account, p, now, kinds, granted, shown, post)

            s.put("shown", JSONArray(shown.toList().takeLast(SHOWN_MAX)))
            // If forget() ran since the snapshot, neither state nor pulse is written, so erased
            // files stay erased.
            synchronized(LOCK) {
                if (generation == gen) {
                    Store.writeJson(stateFile, s)
                    // The pulse record is written back only if setKey has not replaced it meanwhile.
                    val current = Store.readJson(pulseFile)
                    if (current?.opt("stamp") == p.opt("stamp")) Store.writeJson(pulseFile, p)
                }
            }
            return Summary(ep.first, ep.second, posted, ep.third, pulse)
        } finally {
            RUN.unlock()
        }
    }

    /** Returns (titles checked, episodes found, episodes queued). */
    private fun episodes(
        follow: JSONObject,
        s: JSONObject,
        now: Long,
        noticesOn: Boolean,
        post: (Post) -> Unit
    ): Triple<Int, Int, Int> {
        // Without follows, a run with notices off clears "looked", so the next run with notices on
        // is treated as a first look.
        val rows = follow.optJSONArray("follows")
            ?: return Triple(0, 0, 0).also { if (!noticesOn) s.put("looked", false) }
        val list = (0 until minOf(rows.length(), MAX_TITLES))
            .mapNotNull { followOf(rows.optJSONObject(it)) }
        val wantsDownloads = list.any { it.second }
        // Nothing to do when no row is valid, or when notices are off and no row wants downloads.
        if (list.isEmpty() || (!noticesOn && !wantsDownloads))
            return Triple(0, 0, 0).also { if (!noticesOn) s.put("looked", false) }

        val records = s.optJSONObject("records") ?: JSONObject()
        val news = mutableListOf<Pair<Follow.News, Boolean>>()
        val voices = HashMap<String, List<Follow.Voice>>()
        val downloading = HashMap<String, Boolean>()
        val deadline = now + RUN_BUDGET_MS
        var titles = 0
        for ((f, auto) in list) {
            // Titles past the deadline are skipped this run; the records already fetched are still
            // trimmed and saved.
            if (clock() > deadline) break
            // A title whose record or video list cannot be read is skipped and not counted.
            val r = record(f.slug, records, now) ?: continue
            val vs = videos(r.optInt("id")) ?: continue
            titles++
            val kodik = Follow.kodikOnly(Follow.voicesOf(vs))
            voices[f.slug] = kodik
            downloading[f.slug] = auto
            val title = r.optString("title")
            val poster = r.opt("poster") as? String
            for (n in Follow.followNews(f, title, poster, kodik, now))
                news += n to (f.mode == "any" && !f.one)
        }
        s.put("records", trimRecords(records, now))

        // The follow file's told keys only suppress notices here; the list written back starts
        // from the state's own keys plus what was remembered.
        val told = LinkedHashSet<String>().apply {
            s.optJSONArray("told")?.let { a -> for (i in 0 until a.length()) add(a.optString(i)) }
            follow.optJSONArray("told")?.let { a -> for (i in 0 until a.length()) add(a.optString(i)) }
        }
        // The last argument is true when no earlier run has looked, which is a first look.
        val (phone, remember) = Follow.phoneNotices(news, told, !s.optBoolean("looked", false), now)
        val after = LinkedHashSet<String>().apply {
            s.optJSONArray("told")?.let { a -> for (i in 0 until a.length()) add(a.optString(i)) }
            addAll(remember)
        }
        val onPhone = remember.toHashSet()
        // Each episode remembered on the phone is also remembered under the other key form, with
        // or without the voice key, so it counts as told under either.
        for ((n, keyed) in news) for (f in n.fresh) {
            val voiceKey = if (keyed) n.voiceKey else null
            if (Follow.followKey(n.slug, f.ordinal, voiceKey) in onPhone)
                after += Follow.followKey(n.slug, f.ordinal, if (keyed) null else n.voiceKey)
        }
        // Only the newest TOLD_MAX keys are kept.
        val trimmed = after.toList().takeLast(TOLD_MAX)
        s.put("told", JSONArray(trimmed))
        s.put("looked", true)

        // The queue is only created when a title with auto-download has a notice.
        val queue: Queue? by lazy { this.queue?.invoke() }
        var queued = 0
        for (n in phone) {
            val r = records.optJSONObject(n.slug) ?: continue
            val voice = voices[n.slug]?.firstOrNull { it.key == n.voiceKey } ?: continue
            // Keeps the voice's episodes whose number is in the notice and whose ordinal is at
            // least that of the episode with n.episodeId, or at least 0.0 when that id is absent.
            val matching = voice.episodes.filter { e ->
                e.number in n.numbers &&
                    e.ordinal >= (voice.episodes.firstOrNull { it.id == n.episodeId }?.ordinal ?: 0.0)
            }

            // The part after the first "::" is used, for example "a::b" gives "b"; with no "::" it
            // is empty.
            val dubbing = n.voiceKey.split("::").getOrElse(1) { "" }
            val q = if (downloading[n.slug] == true) queue else null
            // Queues only the episodes the downloads do not already hold.
            val result: Queued? = q?.let { target ->
                matching.filter { e -> !target.has(r.optInt("id"), e.id, dubbing) }
                    .takeIf { it.isNotEmpty() }
                    ?.let { target.enqueue(request(n.slug, r, voice, it, auto = true)) }
            }?.takeIf { it.added > 0 }
            queued += result?.added ?: 0
            // With notices off, only queueing happens.
            if (!noticesOn) continue
            val saying = when {
                result == null -> n.voiceName
                result.started -> n.voiceName + " · скачивается сама"
                else -> n.voiceName + " · в загрузках — начнётся, когда откроете ELVODOR"
            }
            // A download action is offered only when nothing was queued, a queue exists and some
            // episodes match.
            val saves = result == null && this.queue != null && matching.isNotEmpty()
            post(Post(
                tag = "ep:${n.slug}|${n.episodeId}|${n.voiceKey}",
                channel = "episodes",
                title = Words.episodesOut(n.title, n.numbers),
                text = saying,
                icon = n.poster,
                open = JSONObject().put("kind", "episode").put("slug", n.slug)
                    .put("voiceKey", n.voiceKey).put("episodeId", n.episodeId)
                    .put("title", n.title).put("poster", n.poster ?: JSONObject.NULL),
                actions = if (saves) listOf(Action.WATCH, Action.DOWNLOAD) else listOf(Action.WATCH),
                download = if (saves) request(n.slug, r, voice, matching, auto = false) else null,
                when_ = n.date.toLong()
            ))
        }
        // Found counts every episode number in the phone notices, posted or not.
        return Triple(titles, phone.sumOf { it.numbers.size }, queued)
    }

    private fun pulse(
        account: String,
        p: JSONObject,
        now: Long,
        kinds: Map<String, Boolean>,
        granted: Boolean,
        shown: MutableSet<String>,
        post: (Post) -> Unit
    ): String {
        val raw = keys.read()
        val record = raw?.let { runCatching { JSONObject(it) }.getOrNull() }

        if (record == null) {
            // A refused key stays reported as refused until a new key is set.
            if (p.optString("status") == "refused") return "refused"
            p.put("status", "none")
            return "none"
        }
        // A key saved for another account is not used.
        if (record.opt("account") != account) { p.put("status", "none"); return "none" }
        val base = (record.opt("base") as? String)?.trimEnd('/').orEmpty()
        val key = record.opt("key") as? String ?: ""
        // Without an allowed base or a key, the pulse is not asked and reports "none".
        val cloud = allowedBase(base) && key.isNotEmpty()
        if (cloud) {
            // After a 404, nothing is asked until absentUntil, six hours later.
            if (now < p.optLong("absentUntil", 0)) return "absent"
            val since: String? = p.opt("since") as? String
            val url = "$base/app/pulse" +
                (since?.let { "?since=${java.net.URLEncoder.encode(it, "UTF-8")}" } ?: "")
            val headers = mutableMapOf(
                "X-Pulse-Key" to key,
                "Accept" to "application/json"
            )
            (record.opt("deviceId") as? String)?.let { headers["X-Device-Id"] = it }
            self.version.takeIf(String::isNotEmpty)?.let { headers["X-Client-Version"] = it }
            self.platform?.takeIf(String::isNotEmpty)?.let { headers["X-Client-Platform"] = it }

            val a = get.get(url, headers)
            // A call that got no reply keeps an earlier "ok" stored, so one failed request does
            // not mark the pulse as broken; the result is still "error".
            if (a !is Answer.Reply) { p.put("status", if (p.optString("status") == "ok") "ok" else "error"); return "error" }
            if (a.status in 200..299) {
                val b = Pulse.parse(a.body)
                if (b == null) { p.put("status", "error"); return "error" }
                // Nothing is posted on the first pulse, without permission, or while the app is in front.
                if (since != null && granted && !front()) for (x in Pulse.posts(b, kinds, now)) post(x)
                // Once nothing of a kind is unread, its notifications go away.
                if (b.messages == 0) cancelAll(shown, "chat:")
                if (b.bell == 0 && b.friends == 0) cancelAll(shown, "note:")
                p.put("since", b.at).put("status", "ok").put("absentUntil", 0)
                return "ok"
            }
            // The key was refused: drop it unless it was replaced meanwhile.
            if (a.status == 401) {
                // The key is dropped only if it is still the one this run read; a key set
                // meanwhile by setKey survives.
                synchronized(LOCK) { if (keys.read() == raw) keys.write(null) }
                p.put("status", "refused"); return "refused"
            }
            // No pulse here: wait before asking again.
            if (a.status == 404) { p.put("status", "absent").put("absentUntil", now + ABSENT_MS); return "absent" }
            // Any other status likewise keeps a stored "ok".
            if (p.optString("status") != "ok") p.put("status", "error")
            return "error"
        }
        p.put("status", "none"); return "none"
    }

    /** Cancels every shown or active notification whose tag starts with [prefix]. */
    private fun cancelAll(shown: MutableSet<String>, prefix: String) {
        // Both the tags this store remembers and those the shade still shows are cancelled.
        val ids = (shown + shade.active()).filter { it.startsWith(prefix) }
        for (id in ids) shade.cancel(id)
        shown.removeAll(ids.toSet())
    }

    /** Reads a title from the catalogue, reusing a cached copy younger than [RECORD_MS]. */
    private fun record(slug: String, records: JSONObject, now: Long): JSONObject? {
        val cached = records.optJSONObject(slug)
        // Example: a record cached at 10:00 is reused until just before 22:00.
        if (cached != null && now - cached.optLong("at") < RECORD_MS) return cached
        val r = envelope(get.get(
            "$catalogue/anime/${java.net.URLEncoder.encode(slug, "UTF-8")}",
            CATALOGUE_HEADERS
        )) as? JSONObject ?: return cached
        // Only a positive numeric id is accepted.
        val id = (r.opt("anime_id") as? Number)?.toInt()?.takeIf { it > 0 } ?: return cached
        val poster = whole(r.optJSONObject("poster")?.opt("big") as? String)
        val shot = r.optJSONArray("random_screenshots")?.optJSONObject(0)?.optJSONObject("sizes")
        val genres = JSONArray()
        r.optJSONArray("genres")?.let { a ->
            for (i in 0 until minOf(a.length(), 12)) {
                val o = a.optJSONObject(i) ?: continue
                genres.put(JSONObject().put("id", o.optInt("id")).put("title", o.optString("title").take(80)))
            }
        }
        // Long strings are cut to 300 and 600 characters, genre titles to 80, and at most 12
        // genres are kept.
        val fresh = JSONObject()
            .put("at", now).put("id", id)
            .put("title", (r.opt("title") as? String)?.take(300) ?: slug)
            .put("poster", poster ?: JSONObject.NULL)
            .put("art", whole(shot?.opt("full") as? String)
                ?: whole(shot?.opt("small") as? String) ?: "")
            .put("description", (r.opt("description") as? String)?.take(600) ?: "")
            .put("year", r.optInt("year"))
            .put("season", r.optInt("season"))
            .put("type", r.optJSONObject("type")?.optString("shortname") ?: "")
            .put("minAge", r.optJSONObject("min_age")?.optInt("value") ?: 0)
            .put(
                "rating",
                r.optJSONObject("rating")?.optDouble("average", 0.0)?.takeUnless { it.isNaN() } ?: 0.0)
            .put("genres", genres)
        records.put(slug, fresh)
        return fresh
    }

    /** Fetches the video list of a catalogue title. */
    private fun videos(id: Int): JSONArray? {
        if (id <= 0) return null
        return envelope(get.get("$catalogue/anime/$id/videos", CATALOGUE_HEADERS)) as? JSONArray
    }

    /** Unwraps the catalogue's `response`; an `error` body or unreadable reply gives null. */
    private fun envelope(a: Answer): Any? {
        // An empty body gives null as well.
        if (a !is Answer.Reply || a.body.isNullOrEmpty()) return null

        val o = try {
            JSONObject(a.body)
        } catch (_: Exception) {
            return null
        }
        if (o.has("error")) return null
        return o.opt("response")
    }

    /** Drops cached titles older than a week. */
    private fun trimRecords(records: JSONObject, now: Long): JSONObject {
        val fresh = JSONObject()
        for (key in records.keys()) {
            val record = records.optJSONObject(key) ?: continue
            // Example: a record fetched eight days ago is dropped, one fetched six days ago is
            // kept.
            if (now - record.optLong("at") < 7 * 24 * 3600_000L) fresh.put(key, record)
        }
        return fresh
    }

    companion object {
        const val ABSENT_MS = 6 * 3600_000L
        const val CATALOGUE = "https://api.yani.tv"
        const val MAX_TITLES = 40
        const val RECORD_MS = 12 * 3600_000L
        /** How long a run may spend fetching titles. */
        const val RUN_BUDGET_MS = 4 * 60_000L
        const val SHOWN_MAX = 100
        /** How many told keys are remembered. */
        const val TOLD_MAX = 1200

        /** Raised by forget() so runs in flight stop posting and writing. */
        @Volatile
        private var generation = 0
        val LOCK = Any()
        private val RUN = java.util.concurrent.locks.ReentrantLock()
        val KINDS = listOf("episodes", "messages", "social", "cards", "downloads")
        /**
         * One to 200 characters, only letters, digits and . _ ~ -.
         */
        private val SLUG = Regex("^[A-Za-z0-9._~-]{1,200}$")

        private val CATALOGUE_HEADERS = mapOf("Accept" to "application/json, */*")

        /** Keeps https URLs, completes protocol-relative ones, and drops the rest. */
        fun whole(url: String?): String? = when {
            url.isNullOrEmpty() -> null
            url.startsWith("https://") -> url
            url.startsWith("//") -> "https:$url"
            else -> null
        }
    }

    /** Which kinds of notices are on; cards are off unless set. */
    private fun kindsOf(settings: JSONObject): Map<String, Boolean> {
        val k = settings.optJSONObject("kinds") ?: JSONObject()
        // A missing or non-boolean entry counts as on, except cards, which count as off.
        return KINDS.associateWith { k.opt(it) as? Boolean ?: (it != "cards") }
    }

    /** Reads one follow row with its auto-download flag; invalid rows give null. */
    private fun followOf(o: JSONObject?): Pair<Follow.Followed, Boolean>? {
        if (o == null) return null
        val slug = (o.opt("slug") as? String)?.takeIf(SLUG::matches) ?: return null
        val mode = (o.opt("mode") as? String)?.takeIf { it == "voice" || it == "any" } ?: return null
        // A missing, negative or NaN value gives 0.0.
        val after = (o.opt("after") as? Number)?.toDouble()?.takeIf { !it.isNaN() && it >= 0 } ?: 0.0
        // A lastKey outside 3 to 200 characters is ignored.
        val lastKey = (o.opt("lastKey") as? String)?.takeIf { it.length in 3..200 }
        // One defaults to true; auto is on only when it is exactly true.
        return Follow.Followed(slug, lastKey, after, mode, o.optBoolean("one", true)) to
            (o.opt("auto") == true)
    }

    /** Builds a download request for the given episodes of one voice. */
    private fun request(
        slug: String,
        r: JSONObject,
        voice: Follow.Voice,
        eps: List<Follow.Episode>,
        auto: Boolean
    ): JSONObject {
        val title = JSONObject()
            .put("animeId", r.optInt("id")).put("slug", slug)
            .put("title", r.optString("title"))
            .put("description", r.optString("description"))
            .put("poster", r.opt("poster") as? String ?: "")
            .put("art", r.optString("art"))
            .put("year", r.optInt("year"))
            .put("season", r.optInt("season"))
            .put("type", r.optString("type"))
            .put("minAge", r.optInt("minAge"))
            .put("rating", r.optDouble("rating", 0.0))
            .put("genres", r.optJSONArray("genres") ?: JSONArray())
        return JSONObject()
            .put("title", title)
            .put("voice", JSONObject().put("key", voice.key).put("name", voice.name).put("source", "elvodor"))
            .put("episodes", JSONArray(eps.map { ep ->
                JSONObject()
                    .put("id", ep.id).put("number", ep.number).put("ordinal", ep.ordinal)
                    .put("order", ep.order).put("iframeUrl", whole(ep.iframeUrl) ?: "")
                    .put("duration", ep.duration)
            }))
            .put("quality", 0).apply { if (auto) put("auto", true) }
    }

    private fun state(): JSONObject = Store.readJson(stateFile) ?: JSONObject()
}
