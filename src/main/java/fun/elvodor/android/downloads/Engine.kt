/*
 * Keeps a persistent queue of episode downloads and runs it one episode at a time. pump picks the
 * first runnable job, go runs it on its own daemon thread, and run prepares a playlist through the
 * resolver, then fetches its files with tune.parallel workers into the job's folder. Public calls
 * and timer callbacks change jobs, titles and the hold, pause and busy state under one lock, and
 * most end with save, emit and pump. start must run first to load settings, queue and titles;
 * close ends the engine by holding it as "closed", waiting briefly for the running episode,
 * writing the index and shutting the executors down.
 */
package `fun`.elvodor.android.downloads

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.floor
import kotlin.math.roundToLong

import org.json.JSONArray
import org.json.JSONObject

// The download engine.
//
// One episode runs at a time; the rest wait in `jobs`, whose order
// decides what runs next. The files of the running episode are fetched
// in parallel by a worker pool.
//
// Everything that mutates state takes the same lock, and every running
// episode carries its own Stop.
//
// Every face that varies is a constructor argument: Fetcher pulls bytes,
// Resolver turns a source back into a stream, Env answers questions
// about the device.
class Engine(
    private val root: File,
    private val meta: File,
    private val fetcher: Fetcher,
    private val resolver: Resolver,
    private val env: Env,
    private val tune: Tune = Tune(),
) {
    // ── the adapter ───────────────────────────────────────────────────

    interface Env {
        /**
         * now is the wall clock, used for timestamps and the link deadline; ticks is a monotonic
         * millisecond clock, used for the speed window and source2 pacing.
         */
        fun now(): Long = System.currentTimeMillis()
        fun ticks(): Long = System.nanoTime() / 1_000_000
        fun net(): String = "wifi"
        /**
         * A non-positive usable space is reported as null, which snapshot sends as JSON null and
         * the worker's space check treats as unknown and skips.
         */
        fun freeSpace(dir: File): Long? = dir.usableSpace.takeIf { it > 0 }
        fun totalSpace(dir: File): Long? = dir.totalSpace.takeIf { it > 0 }
        /**
         * Must be implemented: returns why transfers are held under the Wi-Fi rule and the
         * one-time mobile allowance, or null when they are allowed. The engine stores that string
         * as job.waiting, and hasWork and rulesChanged recognise it only when it is one of RULES.
         */
        fun blocked(wifiOnly: Boolean, mobileOnce: Boolean): String?
        fun changed() {}
        /**
         * Called on the side executor with the number of episodes completed since the queue last
         * went idle.
         */
        fun finished(count: Int) {}
    }

    /**
     * The message is the error code; errorCode keeps it only when it matches CODE, so
     * Code("no_stream") becomes job.error "no_stream".
     */
    class Code(code: String) : Exception(code)
    /**
     * Thrown to re-queue a job waiting for why; a non-null busy marks a refusal that backs off
     * through holdBusy and becomes the job's error once busyBackoff runs out.
     */
    class Waiting(val why: String, val busy: String? = null) : Exception(why)

    /**
     * All times are milliseconds. parallel is both the pool size and the number of work loops per
     * round; maxStale bounds rounds without progress and expiries of one file; busyBackoff has
     * five waits, so a sixth consecutive busy refusal fails the job; keepFree is 300 MiB.
     */
    data class Tune(
        val parallel: Int = 6,
        val retryEvery: Long = 30_000,
        val maxStale: Int = 4,
        val kodikAgain: Long = 5_000,
        val busyBackoff: List<Long> = listOf(30_000, 120_000, 600_000, 1_800_000, 3_600_000),
        val source2Gap: Long = 5_000,
        val renewAhead: Long = 120_000,
        val keepFree: Long = 300L * 1024 * 1024,
        // How often a burst of changes is folded into one event.
        val emitEvery: Long = 250,
        val saveEvery: Long = 1_500,
    )

    // ── the index shapes ──────────────────────────────────────────────

    data class Settings(
        val quality: Int = 720,
        val wifiOnly: Boolean = true,
        val askQuality: Boolean = false,
        val notify: Boolean = true,
    )

    /**
     * Counts consecutive busy refusals of one job; timer is non-null while its backoff wait runs,
     * and while it is set wakes leave the job's wait in place.
     */
    private class Busy(var tries: Int, var timer: ScheduledFuture<*>?)

    // ── state ─────────────────────────────────────────────────────────

    private val lock = Any()

    /**
     * Queue order: next starts the first runnable job, and first and move reorder it. The list is
     * replaced wholesale by start and remove.
     */
    private var jobs = mutableListOf<Job>()
    /**
     * Cleaned title JSON per animeId, kept only while some job of that title exists.
     */
    private val titles = mutableMapOf<Int, JSONObject>()
    private var settings = Settings()

    /**
     * While non-null nothing starts and hasWork answers false; "closed" is permanent because
     * release ignores it.
     */
    private var held: String? = null
    /**
     * Stops next from starting anything without changing job states; a full disk sets it too, so
     * only resume clears it.
     */
    private var pausedAll = false

    private var watching = false
    /**
     * One-time permission passed to env.blocked; cleared on sign-out and when no queued jobs
     * remain.
     */
    private var mobileOnce = false

    /**
     * The one episode in flight, set by pump and cleared by go only while it is still the same
     * instance.
     */
    private var running: Running? = null
    private val busy = mutableMapOf<String, Busy>()
    /**
     * Keyed by source; while an entry exists next skips every job of that source.
     */
    private val resting = mutableMapOf<String, ScheduledFuture<*>>()
    private var retryTimer: ScheduledFuture<*>? = null
    private var saveTimer: ScheduledFuture<*>? = null
    private var emitTimer: ScheduledFuture<*>? = null
    /**
     * Pairs of (tick, bytes) for files finished within the last 3 seconds.
     */
    private val recent = ArrayDeque<Pair<Long, Long>>()
    /**
     * Counted up by go on each success and handed to env.finished by pump when the queue goes
     * idle.
     */
    private var finishedSinceIdle = 0

    // Everything scheduled here dies together in close().
    private val timers = ScheduledThreadPoolExecutor(
        1, daemon("elvodor-dl-timers"),
    )
    /**
     * Each round submits exactly tune.parallel tasks, so one round fills the whole pool.
     */
    private val workers = Executors.newFixedThreadPool(
        tune.parallel, daemon("elvodor-dl-file"),
    )
    /**
     * One thread for cover fetches and finished callbacks, keeping them off the lock and in
     * submission order.
     */
    private val side = Executors.newSingleThreadExecutor(
        daemon("elvodor-dl-side"),
    )

    /**
     * over is counted down by go after the terminal state is set, so close and remove can wait for
     * the episode thread to leave run.
     */
    private class Running(val id: String, val stop: Stop) {
        val over = CountDownLatch(1)
    }

    /**
     * Paths are rebuilt on each access from meta.
     */
    private val indexFile: File get() = File(meta, "queue.json")
    private val settingsFile: File get() = File(meta, "settings.json")
    private val titlesDir: File get() = File(meta, "titles")

    // ── lifecycle ─────────────────────────────────────────────────────

    fun start() {
        root.mkdirs()
        synchronized(lock) {
            // settingsOf gives defaults for a null read or a quality outside the allowed list.
            settings = settingsOf(Store.readJson(settingsFile))

            // A queue that refuses to load is an empty queue.
            val v = Store.readJson(indexFile)
            // A missing or unreadable index, or one without a jobs array, yields an empty queue.
            val list = v?.optJSONArray("jobs") ?: JSONArray()
            jobs = buildList {
                for (i in 0 until list.length()) {
                    // Entries that are not objects or that Job.of rejects are skipped; jobs whose
                    // dir fails Hls.safeRelative are dropped next.
                    Job.of(list.optJSONObject(i) ?: continue)?.let(::add)
                }
            }.filter { Hls.safeRelative(it.dir) }
                .map(::restored).toMutableList()
            // The global pause survives restarts.
            pausedAll = v?.optBoolean("pausedAll", false) ?: false

            // Anything that was active when the process died is queued
            // again.
            for (j in jobs) {
                if (j.state == "active") j.state = "queued"
                // Waits are cleared so pump can apply the current rule afresh; a job saved waiting
                // "network" starts at once if transfers are allowed.
                j.waiting = null
            }

            // Titles are loaded only for animeIds that still have jobs.
            for (id in jobs.map { it.animeId }.toSet()) {
                val d = Store.readJson(File(titlesDir, "$id.json")) ?: continue
                titles[id] = d
            }
            emit()
            // May start the first runnable job straight away.
            pump()
        }
    }

    // Whatever is in flight is stopped, the index is written, and the
    // executors shut down.
    fun close() {
        // Marking the engine closed under the lock stops pump and release from starting anything
        // while the running episode is told to stop.
        val r = synchronized(lock) {
            held = "closed"
            running?.also { it.stop.stop() }
        }
        // Waits at most 5 seconds; after that the index is written with whatever state the jobs
        // have.
        r?.over?.await(5, TimeUnit.SECONDS)
        // Written directly, because a pending debounced save would die with the timer executor.
        synchronized(lock) { writeIndex() }
        // Pending emit, save, retry, busy and rest timers are cancelled; later then returns null
        // for any new schedule.
        timers.shutdownNow()
        workers.shutdownNow()
        side.shutdownNow()
    }

    // ── the snapshot every face renders ───────────────────────────────

    fun snapshot(): JSONObject = synchronized(lock) {
        // One view per job, in queue order.
        val items = JSONArray().also { a -> jobs.forEach { a.put(it.view()) } }
        JSONObject()
            .put("items", items)
            .put("speed", speed())
            .put("paused", pausedAll)
            .put("folder", root.path)
            .put("used", jobs.sumOf { it.bytes })
            .put("free", env.freeSpace(root) ?: JSONObject.NULL)
            .put("disk", env.totalSpace(root) ?: JSONObject.NULL)
            .put("keepFree", tune.keepFree)
            .put("rule", rule() ?: JSONObject.NULL)
            .put("net", env.net())
            .put("mobileOnce", mobileOnce)
            // The rule as set, so a face can tell "no network" from
            // "network that is not allowed for downloads".
            .put("wifiOnly", settings.wifiOnly)
            // What we are refusing to start and why.
            .put("held", held ?: JSONObject.NULL)
    }

    // Why transfers are being held. Null when they are allowed.
    private fun rule(): String? = env.blocked(settings.wifiOnly, mobileOnce)

    /**
     * Bytes of files finished in the last 3 seconds divided by 3 gives bytes per second: two
     * 1,500,000-byte files in the window report 1,000,000. The window is pruned even when nothing
     * runs, and the answer is then 0.
     */
    private fun speed(): Long {
        val t = env.ticks()
        while (recent.isNotEmpty() && t - recent.first().first > 3_000) recent.removeFirst()
        if (running == null) return 0
        return recent.sumOf { it.second } / 3
    }

    /**
     * Appends the finished file and prunes entries older than 3 seconds so the deque stays small.
     */
    private fun counted(bytes: Long) {
        val t = env.ticks()
        recent.addLast(t to bytes)
        while (recent.isNotEmpty() && t - recent.first().first > 3_000) recent.removeFirst()
    }

    // Changes are coalesced into at most one event per emitEvery.
    private fun emit() {
        // A pending timer already carries this change: 40 file completions within 250 ms yield one
        // env.changed. emitTimer is cleared under the lock before changed runs outside it, so
        // changes made during the callback schedule a new event.
        if (emitTimer != null) return
        emitTimer = later(tune.emitEvery) {
            synchronized(lock) { emitTimer = null }
            env.changed()
        }
    }
    /**
     * Any pending write is cancelled first. now writes at once (callers hold the lock); otherwise
     * each call pushes the write back by saveEvery, so a stream of completions writes once they
     * pause for 1.5 seconds.
     */
    private fun save(now: Boolean = false) {
        saveTimer?.cancel(false); saveTimer = null
        if (now) { writeIndex(); return }
        saveTimer = later(tune.saveEvery) { synchronized(lock) { writeIndex() } }
    }
    /**
     * Writes every job and pausedAll; callers hold the lock.
     */
    private fun writeIndex() = Store.writeJson(
        indexFile,
        JSONObject().put("jobs", JSONArray().also { a -> jobs.forEach { a.put(it.json()) } })
            .put("pausedAll", pausedAll),
    )

    /**
     * Returns null when the timer executor refuses work, as after close; callers treat null as no
     * timer.
     */
    private fun later(ms: Long, block: () -> Unit): ScheduledFuture<*>? =
        try {
            timers.schedule(Runnable { block() }, ms, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            null
        }

    // ── scheduling ────────────────────────────────────────────────────

    private fun next(): Job? {
        // Nothing starts while paused or while an episode runs; otherwise the first queued job
        // with no wait whose source is not resting.
        if (pausedAll || running != null) return null
        return jobs.firstOrNull { it.state == "queued" && it.waiting == null && it.source !in resting }
    }

    // Whether anything is running, may start, or is held only by the
    // network rules.
    fun hasWork(): Boolean = synchronized(lock) {
        // A hold outranks a running episode, which outranks the global pause.
        if (held != null) return false
        if (running != null) return true
        if (pausedAll) return false
        // Rule and network waits count as work because they lift when the network allows; account,
        // update and space waits do not.
        jobs.any { it.state == "queued" && (it.waiting == null || it.waiting in RULE_WAITS) }
    }

    /**
     * Called with the lock held. It marks queued work blocked by the rule, starts one episode, or
     * reports idleness, in that order of checks.
     */
    private fun pump() {
        if (held != null) return
        val blocked = rule()
        // Only jobs with no wait get the rule's reason, so jobs waiting for the account or an
        // update keep theirs.
        if (blocked != null) {
            // Queued work waits under the rule that holds it.
            var changed = false
            for (j in jobs) {
                if (j.state == "queued" && j.waiting == null) {
                    j.waiting = blocked
                    changed = true
                }
            }
            if (changed) emit()
            return
        }
        val job = next()
        // run blocks on futures from the worker pool, so the episode gets its own daemon thread
        // instead of a pool slot.
        if (job != null) {
            val stop = Stop()
            val r = Running(job.id, stop)
            running = r
            job.state = "active"; job.error = null
            emit()
            Thread({ go(job, r) }, "elvodor-dl-episode").apply { isDaemon = true }.start()
            return
        }
        // Idle: one finished event for everything completed since.
        if (running != null) return
        // Not idle while any job could start; jobs that are waiting do not count.
        if (jobs.any { it.state == "queued" && it.waiting == null }) return
        // The one-time mobile allowance lasts until the queue holds nothing queued at all.
        if (jobs.none { it.state == "queued" }) mobileOnce = false
        val n = finishedSinceIdle
        // The callback runs on the side executor, outside the lock.
        if (n > 0) { finishedSinceIdle = 0; side.execute { env.finished(n) } }
    }

    /**
     * run executes without the lock; its result is applied under the lock afterwards.
     */
    private fun go(job: Job, r: Running) {
        val error = runCatching { run(job, r.stop) }.exceptionOrNull()
        synchronized(lock) {
            if (error == null) {
                // Success records the finish time and counts toward the next idle notification.
                job.state = "done"; job.finishedAt = env.now(); job.waiting = null
                finishedSinceIdle++
            } else settle(job, error)
            // Counted down inside the lock, so a waiter in close or remove resumes only after the
            // state is final.
            r.over.countDown()
            // Cleared only while it is still this episode.
            if (running === r) running = null
            // The terminal state is written before anyone is told.
            save(now = true)
            // Then the change is announced and the next episode may start.
            emit()
            pump()
        }
    }

    /**
     * A Stopped failure changes nothing: pause, hold, signedOut, rulesChanged or first set the
     * job's state before stopping it.
     */
    private fun settle(job: Job, e: Throwable) {
        if (e is Stopped) return
        if (e is Waiting) {
            job.state = "queued"
            job.waiting = e.why
            // Running out of space pauses the whole queue, so only resume starts it again.
            if (e.why == "space") pausedAll = true
            if (e.busy != null) {
                // When holdBusy reports the backoff exhausted, the job fails with the busy code,
                // such as "rate_limited".
                if (!holdBusy(job)) { job.state = "error"; job.waiting = null; job.error = e.busy }
                return
            }
            // Other waits, such as "account" or "network", are cleared by the shared retry timer;
            // "update" waits for an explicit wake.
            if (e.why !in UNRETRIED) retrySoon()
            return
        }
        // A full disk pauses everything; any other I/O failure waits for
        // the network and is retried.
        if (e is IOException && e.message?.contains("ENOSPC") == true) {
            job.state = "queued"; job.waiting = "space"; pausedAll = true; return
        }
        if (e is IOException) {
            job.state = "queued"; job.waiting = "network"; retrySoon(); return
        }
        // Anything else fails the job with a code kept only if it matches CODE.
        job.state = "error"; job.error = errorCode(e)
    }

    /**
     * One shared timer: after retryEvery it clears the waits of all queued jobs except "watching",
     * UNRETRIED and busy-timed ones, then pumps.
     */
    private fun retrySoon() {
        if (retryTimer != null) return
        retryTimer = later(tune.retryEvery) {
            synchronized(lock) { retryTimer = null; wakeLocked(retryOnly = true) }
        }
    }

    // ── events (wire them; do not poll) ───────────────────────────────

    fun wake() = synchronized(lock) { wakeLocked(retryOnly = false) }

    /**
     * Clears waits of queued jobs, except "watching", UNRETRIED on the retry path, and jobs whose
     * busy timer still runs; pump then re-marks them if a rule blocks.
     */
    private fun wakeLocked(retryOnly: Boolean) {
        // A busy job keeps waiting on its own timer; the retry timer
        // leaves the UNRETRIED waits alone.
        for (job in jobs) {
            if (job.state == "queued" && job.waiting != null &&
                job.waiting != "watching"
            ) {
                if (retryOnly && job.waiting in UNRETRIED) continue
                // A job with a running busy timer keeps waiting until that timer fires.
                if (busy[job.id]?.timer == null) job.waiting = null
            }
        }
        emit()
        pump()
    }

    // The network rule changed. When transfers are now blocked the
    // running episode is stopped and queued under the rule; when they
    // are allowed again, rule waits are dropped unless a busy timer
    // still owns the job.
    fun rulesChanged() = synchronized(lock) {
        // Blocked: the running episode is re-queued under the rule before its Stop fires, so
        // settle's Stopped branch leaves it that way.
        val blocked = rule()
        val r = running
        if (blocked != null) {
            if (r != null) {
                jobs.find { it.id == r.id }?.let { it.state = "queued"; it.waiting = blocked }
                r.stop.stop()
            }
            for (j in jobs) {
                // "network" is not in RULES, so network waits survive a rule change, as do account
                // and update waits.
                if (j.state == "queued" && (j.waiting == null || j.waiting in RULES))
                    j.waiting = blocked
            }
            emit(); return@synchronized
        }
        var moved = false
        for (j in jobs) {
            // Allowed again: rule and network waits are dropped, but a job whose busy timer runs
            // keeps waiting.
            if (j.state == "queued" && j.waiting in RULE_WAITS) {
                if (busy[j.id]?.timer == null) { j.waiting = null; moved = true }
            }
        }
        emit()
        if (moved) pump()
    }

    /**
     * The flag is set under the lock, then rulesChanged takes the lock again to apply it.
     */
    fun allowMobile() { synchronized(lock) { mobileOnce = true }; rulesChanged() }

    // Signing out stops the running episode and makes every queued one
    // wait for the account. Nothing on disk is touched.
    fun signedOut() = synchronized(lock) {
        // Signing out withdraws the one-time mobile allowance.
        mobileOnce = false
        running?.let { r ->
            jobs.find { it.id == r.id }?.let { it.state = "queued"; it.waiting = "account" }
            r.stop.stop()
        }
        // A later wake, retry or resume clears the "account" wait.
        for (j in jobs) if (j.state == "queued") j.waiting = "account"
        save(now = true); emit()
    }

    // Holds the engine: the running episode is stopped and queued again,
    // waiting for `why`, and nothing starts until release().
    fun hold(why: String) = synchronized(lock) {
        // A new hold replaces the previous reason; release frees only jobs waiting on the latest
        // one.
        held = why
        running?.let { r ->
            jobs.find { it.id == r.id }?.let { it.state = "queued"; it.waiting = why }
            r.stop.stop()
        }
        save(now = true); emit()
    }

    fun release() = synchronized(lock) {
        // A closed engine stays closed.
        if (held == "closed") return@synchronized
        // Jobs stopped by hold(x) wait x and are freed here; jobs waiting for anything else stay
        // put.
        val h = held
        held = null
        // What was stopped by the hold is runnable again.
        for (j in jobs) if (j.state == "queued" && j.waiting == h) j.waiting = null
        emit(); pump()
    }

    // ── the only mutations later time can make ────────────────────────

    // Queues the given episodes of one voice and returns how many were
    // queued. Adding an episode that is already queued is not an error.
    fun enqueue(raw: JSONObject): Int {
        // Any missing part or empty voice key makes the request add nothing and return 0.
        val title = cleanTitle(raw.optJSONObject("title")) ?: return 0
        val voice = raw.optJSONObject("voice") ?: return 0
        val voiceKey = str(voice.opt("key"), 200)
        val eps = raw.optJSONArray("episodes") ?: return 0
        if (voiceKey.isEmpty()) return 0

        // Every source other than "elvodor2" is treated as "elvodor".
        val source: String = if (voice.opt("source") == "elvodor2") "elvodor2" else "elvodor"
        val slug = title.optString("slug")
        // The frozen track counts only when it is a string.
        val frozen = voice.opt("track") as? String

        if (source == "elvodor2") {
            // An elvodor2 voice needs a prefixed key, a track that passes Hls.goodTrack and a
            // slug.
            if (!voiceKey.startsWith("elvodor2::") || !Hls.goodTrack(frozen)) return 0
            if (slug.isEmpty()) return 0
        }
        // elvodor keys may not use the elvodor2 prefix, so voices of the two sources cannot share a
        // key.
        if (source == "elvodor" && voiceKey.startsWith("elvodor2::")) return 0

        // The frozen track for elvodor2, empty otherwise.
        val track: String = if (source == "elvodor2") frozen!! else ""
        val kind: String? = (voice.opt("kind") as? String)?.takeIf { it in KINDS }
        val elvodorKey: String? = str(voice.opt("elvodorKey"), 200).takeIf { it.isNotEmpty() }
        val voiceName = str(voice.opt("name"), 200).ifEmpty { voiceKey }
        val auto = raw.opt("auto") == true
        // Accepted later only if it is one of 1080, 720, 480, 360 or 240.
        val asked = num(raw.opt("quality")).toInt()

        val kept = mutableListOf<JSONObject>()
        // At most 2000 episodes are read; entries that are not objects are skipped.
        for (i in 0 until minOf(eps.length(), 2000)) {
            val e = eps.optJSONObject(i) ?: continue
            val ordinal = num(e.opt("ordinal"))
            val c = JSONObject()
                .put("id", str(e.opt("id"), 100))
                .put("number", str(e.opt("number"), 40))
                .put("ordinal", num(e.opt("ordinal")))
                .put("order", num(e.opt("order")))
                .put("iframeUrl", if (source == "elvodor2") "" else str(e.opt("iframeUrl"), 1_000))
                .put("duration", num(e.opt("duration")))
            if (source == "elvodor2") {
                // An elvodor2 ordinal must be whole and within 1..99999, and the id must be
                // "yani-ep:" plus that ordinal: ordinal 3 requires "yani-ep:3", ordinal 3.5 is
                // dropped.
                if (ordinal != floor(ordinal) || !(ordinal >= 1) || !(ordinal <= 99999)) continue
                if (c.getString("id") != "yani-ep:${ordinal.toInt()}") continue
            } else {
                if (c.getString("id").isEmpty()) continue
                if (!Regex("^(https:)?//").containsMatchIn(c.getString("iframeUrl"))) continue
            }
            kept.add(c)
        }

        // The title and the episode list are kept before any job is added.
        title.getInt("animeId").let { keepTitle(title) }
        // keepEpisodes takes the lock itself; the title and voice entry are written even when no
        // episode was kept.
        keepEpisodes(
            title.getInt("animeId"), voiceKey, voiceName, source, track,
            kind, elvodorKey, kept,
        )

        return synchronized(lock) {
            // An asked quality of 0, or any value off the list, falls back to the saved setting.
            val q = if (asked in listOf(1080, 720, 480, 360, 240)) asked else settings.quality
            var added = 0
            for (c in kept) {
                // Ids are deterministic, so the same request twice finds the existing jobs.
                val id = jobId(title.getInt("animeId"), voiceKey, c.getString("id"))
                val job = jobs.find { it.id == id }
                if (job != null) {
                    // Only a failed or paused episode is queued again.
                    if (job.state != "error" && job.state != "paused") continue
                    job.state = "queued"; job.error = null; job.waiting = null
                    // A re-queued episode takes the new track and auto flag, and its busy backoff
                    // starts over.
                    job.track = track; job.auto = auto; forgetBusy(job.id)
                    added++
                    continue
                }
                jobs.add(
                    Job(
                        id,
                        title.getInt("animeId"),
                        slug,
                        title.optString("title"),
                        voiceKey,
                        voiceName,
                        source,
                        auto,
                        track,
                        c.getString("id"),
                        c.getString("number"),
                        c.getDouble("order"),
                        c.getDouble("ordinal").toInt(),
                        c.getString("iframeUrl"),
                        c.getDouble("duration"),
                        q,
                        episodeDir(title.getInt("animeId"), voiceKey, c.getString("id")),
                        env.now(),
                    ),
                )
                added++
            }
            // The index is written before pump may start a new job.
            save(now = true); emit(); pump()
            added
        }
    }

    // All jobs when ids is null, otherwise the jobs with those ids.
    private fun pick(ids: List<String>?): List<Job> =
        if (ids == null) jobs.toList() else jobs.filter { it.id in ids }

    /**
     * A global pause leaves job states alone; a pause by ids turns queued and active jobs into
     * paused.
     */
    fun pause(ids: List<String>?) = synchronized(lock) {
        if (ids == null) pausedAll = true
        else for (j in pick(ids)) if (j.state == "queued" || j.state == "active") j.state = "paused"
        running?.let { r ->
            if (ids == null || r.id in ids) {
                // On a global pause the running job goes back to queued, so it resumes with the
                // queue.
                if (ids == null) jobs.find { it.id == r.id }?.let { it.state = "queued" }
                r.stop.stop()
            }
        }
        save(now = true); emit()
    }

    /**
     * A global resume clears pausedAll and touches every job; resume by ids touches only those.
     */
    fun resume(ids: List<String>?) = synchronized(lock) {
        if (ids == null) pausedAll = false
        for (j in pick(ids)) {
            if (j.state == "paused" || j.state == "error") { j.state = "queued"; j.error = null }
            // Every picked job's wait is cleared, whatever the reason; pump re-marks jobs a rule
            // still blocks.
            j.waiting = null
            forgetBusy(j.id)
        }
        save(now = true); emit(); pump()
    }

    // Removal waits for the running episode it stops before deleting
    // its files.
    fun remove(ids: List<String>?) {
        // The running episode is stopped only when it is among the removed ids.
        val stopped = synchronized(lock) {
            running?.takeIf { ids == null || it.id in ids }?.also { it.stop.stop() }
        }
        // Waits up to 30 seconds so the worker is not writing into the folder while it is deleted.
        stopped?.over?.await(30, TimeUnit.SECONDS)

        synchronized(lock) {
            val gone = pick(ids)
            // The queue is rebuilt without the removed jobs.
            jobs = jobs.filterNot { it.id in gone.map(Job::id) }.toMutableList()
            gone.map(Job::id).forEach(::forgetBusy)
            for (j in gone) {
                val dir = dirOf(j)
                // The episode folder goes, then the voice folder, which File.delete removes only
                // if empty.
                dir.deleteRecursively(); dir.parentFile?.delete()
                // The title folder goes too once it is empty.
                File(root, j.animeId.toString()).delete()
            }
            // A title's metadata and covers go once no job of that title remains.
            for (id in gone.map(Job::animeId).toSet()) {
                if (jobs.any { it.animeId == id }) continue
                titles.remove(id)
                for (f in listOf("$id.json", "$id.jpg", "$id.art.jpg", "$id.episodes.json"))
                    File(titlesDir, f).delete()
            }
            save(now = true); emit(); pump()
        }
    }

    /**
     * Moves the job to the front, makes it runnable and lifts the global pause. Any other running
     * episode is re-queued and stopped; go's pump then starts this one because it now comes first.
     */
    fun first(id: String) = synchronized(lock) {
        val idx = jobs.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return@synchronized
        val job = jobs.removeAt(idx)
        jobs.add(0, job)
        if (job.state == "paused" || job.state == "error") { job.state = "queued"; job.error = null }
        job.waiting = null; forgetBusy(job.id)
        pausedAll = false
        running?.let { r ->
            if (r.id != job.id) {
                jobs.find { it.id == r.id }?.let { it.state = "queued" }
                r.stop.stop()
            }
        }
        save(now = true); emit(); pump()
    }

    /**
     * The target is clamped after removal: moving a job to 10 in a queue of 5 places it last. No
     * pump, because order matters only when the next job starts.
     */
    fun move(id: String, to: Int) = synchronized(lock) {
        val from = jobs.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return@synchronized
        val job = jobs.removeAt(from)
        jobs.add(to.coerceIn(0, jobs.size), job)
        save(now = true); emit()
    }

    // ── settings ──────────────────────────────────────────────────────

    fun setWatching(on: Boolean) { synchronized(lock) { watching = on } }

    /**
     * Returns a fresh JSON copy under the lock.
     */
    fun settings(): JSONObject = synchronized(lock) { settingsJson() }

    /**
     * Quality is accepted only as 1080, 720, 480 or 360; each flag only as a real boolean.
     */
    fun setSettings(patch: JSONObject): JSONObject {
        synchronized(lock) {
            var s = settings
            if (num(patch.opt("quality")).toInt() in listOf(1080, 720, 480, 360))
                s = s.copy(quality = num(patch.opt("quality")).toInt())
            (patch.opt("wifiOnly") as? Boolean)?.let { s = s.copy(wifiOnly = it) }
            (patch.opt("askQuality") as? Boolean)?.let { s = s.copy(askQuality = it) }
            (patch.opt("notify") as? Boolean)?.let { s = s.copy(notify = it) }
            settings = s
            // The whole settings file is rewritten on each patch.
            Store.writeJson(settingsFile, JSONObject()
                .put("quality", s.quality).put("wifiOnly", s.wifiOnly)
                .put("askQuality", s.askQuality).put("notify", s.notify))
        }
        // Outside the first lock, because a changed wifiOnly can block or free transfers.
        rulesChanged()
        return settings()
    }

    /**
     * limitKbps, whileWatching and autoResume are reported as fixed values.
     */
    private fun settingsJson(): JSONObject = JSONObject()
        .put("folder", root.path)
        .put("quality", settings.quality)
        .put("limitKbps", 0)
        .put("whileWatching", true)
        .put("autoResume", true)
        .put("notify", settings.notify)
        .put("wifiOnly", settings.wifiOnly)
        .put("askQuality", settings.askQuality)

    // ── the facts the player asks ─────────────────────────────────────

    // A record is "downloaded" only once the episode is done and its
    // manifest is on disk.
    fun episode(animeId: Int, voiceKey: String, episodeId: String): JSONObject? {
        // The job is found under the lock; the manifest is read outside it.
        val job = synchronized(lock) {
            jobs.find { it.animeId == animeId && it.voiceKey == voiceKey && it.episodeId == episodeId }
        } ?: return null
        if (job.state != "done") return null
        val ep = Store.readJson(File(dirOf(job), "episode.json")) ?: return null
        // Any source other than "elvodor2" reads as "elvodor".
        val source: String = if (ep.optString("source") == "elvodor2") "elvodor2" else "elvodor"

        // The playlist path is resolved back to a file by served.
        val out = JSONObject()
            .put("playlist", "/~dl/${job.dir}/index.m3u8")
            .put("quality", ep.optInt("quality", job.quality ?: 0))
            .put("segments", Marks.of(ep.optJSONObject("segments")).json())
            .put("duration", ep.optDouble("duration", job.duration))
            .put("source", source)

        if (source == "elvodor2") {
            (ep.opt("audio") as? String)?.let { out.put("audio", it) }
            // Only elvodor2 records carry an audio track and a video level.
            ep.optJSONObject("level")?.let { lv ->
                // The level is passed on only when all of its numbers
                // are finite.
                val sane = listOf("q", "width", "height", "bandwidth").all {
                    lv.optDouble(it, Double.NaN).isFinite()
                }
                if (sane) out.put("level", lv)
            }
        }
        return out
    }

    // The shelf: every kept title with the voices it has and the state
    // of each listed episode.
    fun titles(): JSONArray {
        // Job copies and a title map are taken under the lock, so disk reads happen outside it.
        val (all, byId) = synchronized(lock) { jobs.map { it.copy() } to titles.toMap() }
        val out = JSONArray()
        // Titles appear in order of their first job; a title without kept JSON is skipped.
        for (animeId in all.map { it.animeId }.distinct()) {
            val title = byId[animeId] ?: continue
            val kept = Store.readJson(File(titlesDir, "$animeId.episodes.json")) ?: JSONObject()
            val mine = all.filter { it.animeId == animeId }

            val voices = JSONArray()
            for (voiceKey in mine.map { it.voiceKey }.distinct()) {
                val k = kept.optJSONObject(voiceKey)
                val first = mine.first { it.voiceKey == voiceKey }
                val source = if (first.source == "elvodor2") "elvodor2" else "elvodor"
                // Only elvodor2 voices carry a track.
                val track = if (source == "elvodor2")
                    // The track from the kept list wins; the first job's track is the fallback.
                    k?.optString("track")?.takeIf { it.isNotEmpty() } ?: first.track
                else
                    ""

                // Only listed episodes that have a job are shown, with
                // that job's state.
                val episodes = JSONArray()
                // The kept per-voice episode list decides order; a voice missing from it shows no
                // episodes.
                val list = k?.optJSONArray("episodes") ?: JSONArray()
                for (i in 0 until list.length()) {
                    val e = list.optJSONObject(i) ?: continue
                    val job = mine.find {
                        it.voiceKey == voiceKey && it.episodeId == e.optString("id")
                    } ?: continue
                    // The entry is copied through its text so adding the state leaves the kept
                    // list untouched.
                    episodes.put(
                        JSONObject(e.toString()).put("state", job.state)
                    )
                }
                val n = JSONObject()
                    .put("key", voiceKey)
                    .put("name", k?.optString("name")?.takeIf { it.isNotEmpty() } ?: first.voiceName)
                    .put("source", source)
                    .put("episodes", episodes)
                if (track.isNotEmpty()) n.put("track", track)
                k?.optString("kind")?.takeIf { it in KINDS }?.let { n.put("kind", it) }
                k?.optString("elvodorKey")?.takeIf { it.isNotEmpty() }?.let { n.put("elvodorKey", it) }
                voices.put(n)
            }
            out.put(
                JSONObject()
                    .put("title", title)
                    .put("poster", titlesKept("$animeId.jpg"))
                    .put("art", titlesKept("$animeId.art.jpg"))
                    .put("voices", voices),
            )
        }
        return out
    }

    /**
     * A cover is advertised only once its file exists.
     */
    private fun titlesKept(name: String): Any =
        if (File(titlesDir, name).isFile) "/~dl/t/$name" else JSONObject.NULL

    // What /~dl may serve: cached art, and a media file only when the
    // index names the job that owns its folder.
    fun served(rel: String): File? {
        // Paths that fail Hls.safeRelative are refused before any lookup.
        if (!Hls.safeRelative(rel)) return null
        // "t/<id>.jpg" or "t/<id>.art.jpg" maps straight to a cached cover.
        Regex("^t/(\\d+(?:\\.art)?)\\.jpg$").find(rel)?.let {
            return File(titlesDir, "${it.groupValues[1]}.jpg").takeIf(File::isFile)
        }
        val v = rel.split("/")
        // A media path has exactly four parts; the first three must equal some job's dir, the last
        // names a file in it.
        if (v.size != 4) return null
        val dir = v.take(3).joinToString("/")
        val job = synchronized(lock) { jobs.find { it.dir == dir } } ?: return null
        return File(dirOf(job), v[3]).takeIf(File::isFile)
    }

    // ── the worker ────────────────────────────────────────────────────

    private fun dirOf(j: Job) = File(root, j.dir)

    /**
     * These statuses mean the links expired, which leads to a new prepare instead of failure.
     */
    private fun expired(e: Throwable): Boolean =
        e is HttpError && e.status in listOf(401, 403, 404, 410)

    /**
     * Maps a resolver refusal to a wait or a failure: account and update problems wait, busy codes
     * back off, network codes retry, anything else fails.
     */
    private fun refused(code: String): Exception = when (code) {
        "invalid_token", "no_token", "no_user", "beta_required", "out" -> Waiting("account")
        "update_required" -> Waiting("update")
        "rate_limited", "source2_unavailable" -> Waiting("network", code)
        "network", "no_page", "offline" -> Waiting("network")
        else -> Code(code)
    }

    /**
     * One round's plan: files to fetch, the shape that identifies the rendition, an optional link
     * deadline, and finish, which writes the local playlists after every file is in place.
     */
    private class Prepared(
        val quality: Int,
        val segments: Marks,
        val files: List<PlaylistFile>,
        val shape: JSONObject,
        val deadline: Long?,
        val duration: Double,
        val finish: (File) -> Unit,
        val meta: JSONObject,
    )

    private fun prepare(job: Job, stop: Stop): Prepared =
        if (job.source == "elvodor2") prepareSource2(job, stop) else prepareKodik(job, stop)

    private fun playlist(
        url: String, source: String, stop: Stop, names: String? = null,
    ): Playlist {
        val (text, base) = fetcher.text(url, source, stop)
        return Hls.parse(text, base, names)
    }

    /**
     * Resolves the episode, picks a quality and link, and follows a master playlist to one media
     * playlist.
     */
    private fun prepareKodik(job: Job, stop: Stop): Prepared {
        val chosen = when (val r = resolver.resolve(Ask.Kodik(job.iframeUrl, job.ordinal, "yani:${job.slug}", job.episodeId), stop)) {
            is Got.Refused -> throw refused(r.code)
            !is Got.Kodik -> throw Code("no_streams")
            else -> r
        }
        // Hls.pickQuality over the offered qualities, else the first link key as a number, else 0.
        val q = Hls.pickQuality(chosen.qualities, job.asked) ?: chosen.links.keys.firstOrNull()?.toIntOrNull() ?: 0
        val url = chosen.links[q.toString()] ?: chosen.links.values.firstOrNull()
            ?: throw Code("no_stream")

        val top = playlist(url, "elvodor", stop)
        // A master playlist is narrowed to one variant by Hls.pickVariant for q; anything that is
        // not a media playlist fails with no_stream.
        val media = when (top) {
            is Media -> top
            is Master -> Hls.pickVariant(top.variants, q)?.let {
                playlist(it.uri, "elvodor", stop) as? Media
            } ?: throw Code("no_stream")
            else -> throw Code("no_stream")
        }
        val local = media.local
        val segments = chosen.segments
        val files = media.files
        // Quality and file count identify this rendition to sameShape on later rounds.
        val shape = JSONObject().put("quality", q).put("total", media.files.size)
        val duration = media.duration
        val finish: (File) -> Unit = { out -> File(out, "index.m3u8").writeText(local) }
        val meta = JSONObject().put("source", "elvodor")
        return Prepared(q, segments, files, shape, null, duration, finish, meta)
    }

    private fun prepareSource2(job: Job, stop: Stop): Prepared {
        if (!Hls.goodTrack(job.track)) throw Code("no_track")
        // Every source2 resolve waits its turn on the shared pacing clock.
        paced(stop)
        val d = resolver.resolve(Ask.Source2("yani:${job.slug}", job.episodeId, job.ordinal, job.track), stop)
        val chosen = when (d) {
            is Got.Refused -> throw refused(d.code)
            !is Got.Source2 -> throw Code("no_streams")
            else -> d
        }
        // The returned audio must match the frozen track, or the episode has no such dub.
        if (chosen.audio != job.track) throw Code("no_dub_in_episode")

        val master = playlist(chosen.master, "elvodor2", stop) as? Master ?: throw Code("no_stream")
        val pick = Hls.pickSource2(master, job.track, job.asked) ?: throw Code("no_dub_in_episode")

        // The labels "v" and "a" are passed to Hls.parse as names, so video and audio files get
        // distinct names in one folder.
        val video = prepareSource2Media(stop, pick.variant.uri, "v")
        val audio = prepareSource2Media(stop, pick.audio.uri, "a")
        val level = JSONObject()
            .put("q", pick.quality).put("width", pick.variant.width)
            .put("height", pick.variant.height).put("bandwidth", pick.variant.bandwidth)

        val q = pick.quality
        val segments = chosen.segments
        // Video and audio alternate so both progress together: 3 video and 2 audio files give v0
        // a0 v1 a1 v2.
        val files = buildList { interleave(video.files, audio.files, ::add) }
        val shape = JSONObject()
            .put("source", "elvodor2").put("quality", pick.quality)
            .put("track", job.track).put("group", pick.variant.audioGroup)
            .put("width", pick.variant.width).put("height", pick.variant.height)
            .put("bandwidth", pick.variant.bandwidth)
            .put("video", video.files.size).put("audio", audio.files.size)
        val meta = JSONObject()
            .put("source", "elvodor2").put("audio", job.track).put("level", level)
        // The link expiry drives early renewal in the worker loop.
        val deadline = chosen.expiresAt
        val duration = video.duration
        val finish: (File) -> Unit = { out ->
            File(out, "video.m3u8").writeText(video.local)
            File(out, "audio.m3u8").writeText(audio.local)
            File(out, "index.m3u8").writeText(
                Hls.localMaster(
                    job.track, pick.audio.language, pick.variant.bandwidth,
                    pick.variant.width, pick.variant.height, pick.variant.codecs,
                    master.version,
                ),
            )
        }
        return Prepared(q, segments, files, shape, deadline, duration, finish, meta)
    }

    private fun prepareSource2Media(stop: Stop, url: String, label: String): Media {
        val m = playlist(url, "elvodor2", stop, names = label) as? Media
            ?: throw Code("no_stream")
        // Every segment address must be allowed for elvodor2 before anything is fetched.
        if (m.files.any { !Address.allowedFor("elvodor2", it.url) }) throw BadAddress()
        return m
    }

    // One pacing clock shared by every source2 resolve.
    private val source2Lock = Any()
    /**
     * Tick at which the next source2 resolve may start.
     */
    private var source2Next = 0L

    /**
     * Holds source2Lock while waiting, so concurrent callers queue. With the last resolve at tick
     * 10,000 and a 5,000 gap, a call at 12,500 sleeps 1,000, 1,000 and 500, checking stop before
     * each sleep.
     */
    private fun paced(stop: Stop) {
        synchronized(source2Lock) {
            while (true) {
                stop.check()
                val wait = source2Next - env.ticks()
                if (wait <= 0) break
                stop.sleep(wait.coerceAtMost(1000))
            }
            source2Next = env.ticks() + tune.source2Gap
        }
    }

    // Strict alternation; whichever side is short just runs out.
    private inline fun interleave(a: List<PlaylistFile>, b: List<PlaylistFile>, emit: (PlaylistFile) -> Unit) {
        // Runs to the longer list; missing entries on the shorter side are skipped.
        for (i in 0 until maxOf(a.size, b.size)) {
            a.getOrNull(i)?.let(emit)
            b.getOrNull(i)?.let(emit)
        }
    }

    /**
     * Loops over rounds: prepare, fetch what is missing, then finish, renew or retry.
     */
    private fun run(job: Job, stop: Stop) {
        val dir = dirOf(job).also { it.mkdirs() }
        // Expiry counts per file name, kept across rounds until a clean fetch or a new rendition.
        val deaths = mutableMapOf<String, Int>()
        var stale = 0
        var fresh = false

        while (true) {
            // On a repeat round an elvodor source waits kodikAgain before preparing again; elvodor2 is
            // spaced out by paced() instead.
            if (fresh && job.source != "elvodor2") stop.sleep(tune.kodikAgain)

            // Only expired-link errors are absorbed here; other failures go up to go and settle.
            val prepared = try {
                prepare(job, stop)
            } catch (e: HttpError) {
                if (!expired(e)) throw e
                stale++
                if (stale >= tune.maxStale) throw Code("stream_died")
                fresh = true
                continue
            }
            synchronized(lock) {
                // A successful prepare ends any busy backoff series.
                forgetBusy(job.id); job.quality = prepared.quality; job.total = prepared.files.size
            }

            // A kept shape that differs from the prepared one means the
            // files on disk belong to another rendition.
            val shapeFile = File(dir, "partial.json")
            val kept = Store.readJson(shapeFile)
            // A different rendition clears the folder and the expiry counts.
            if (kept != null && !sameShape(kept, prepared.shape)) {
                dir.deleteRecursively(); dir.mkdirs(); deaths.clear()
            }
            Store.writeJson(shapeFile, prepared.shape)

            // Files whose names are present count as done; a leftover name.partial does not match,
            // so that file is fetched again.
            val present = (dir.list() ?: emptyArray()).toSet()
            val pending = ConcurrentLinkedQueue(
                prepared.files.filterNot { it.name in present },
            )
            // Bytes of complete files already on disk.
            val already = present.sumOf {
                File(dir, it).takeIf { f -> f.isFile && !it.endsWith(".partial") }?.length() ?: 0L
            }
            // done is total minus pending, so resumed progress shows at once.
            synchronized(lock) { job.done = job.total - pending.size; job.bytes = already; emit() }

            val fetched = AtomicInteger(0)
            val retry = AtomicBoolean(false)
            val renew = AtomicBoolean(false)
            val died = Collections.synchronizedList(mutableListOf<String>())
            val fatal = AtomicReference<Throwable?>(null)

            // Each worker drains the shared queue until it is empty, a flag is raised, a failure
            // is recorded or the episode is stopped.
            val work = {
                while (!retry.get() && !renew.get() && fatal.get() == null && !stop.stopped) {
                    // Renew the stream before its links expire.
                    val deadline = prepared.deadline
                    // Renews once within renewAhead of the deadline, but only after this round
                    // fetched a file: a deadline 100 seconds away with renewAhead 120 seconds
                    // renews after the first file.
                    if (pending.isNotEmpty() && deadline != null && fetched.get() > 0 &&
                        env.now() >= deadline - tune.renewAhead
                    ) { renew.set(true); break }
                    val f = pending.poll() ?: break
                    // The space check runs roughly every 20 files; workers that read the same
                    // count may each check.
                    if (synchronized(lock) { job.done } % 20 == 0) {
                        val free = env.freeSpace(root)
                        // Thrown inside a worker, it becomes the round's failure and settle pauses
                        // the queue.
                        if (free != null && free < tune.keepFree) throw Waiting("space")
                    }
                    val target = File(dir, f.name)
                    val part = File(dir, f.name + ".partial")
                    // Fetching into .partial and renaming means the present scan sees only
                    // complete files.
                    val size = try {
                        fetcher.file(f.url, job.source, stop, part)
                    } catch (e: HttpError) {
                        part.delete()
                        if (!expired(e)) throw e
                        // An expired link ends this round for every worker and counts against this
                        // file.
                        retry.set(true); died.add(f.name); break
                    } catch (e: Throwable) {
                        part.delete(); throw e
                    }
                    if (!part.renameTo(target)) throw IOException("rename")
                    fetched.incrementAndGet()
                    synchronized(lock) {
                        job.done++; job.bytes += size; deaths.remove(f.name)
                        // The index is saved debounced; only terminal states are written at once.
                        counted(size); save(); emit()
                    }
                }
            }

            // The first exception recorded wins; later ones are dropped.
            val futures = (1..tune.parallel).map {
                workers.submit(Runnable {
                    try {
                        work()
                    } catch (e: Throwable) {
                        fatal.compareAndSet(null, e)
                    }
                })
            }
            // Waiting on every future ensures no worker still writes before the next round or the
            // finish.
            for (f in futures) {
                try {
                    f.get()
                } catch (e: Exception) {
                    fatal.compareAndSet(null, e.cause ?: e)
                }
            }

            // Failures are rethrown for settle.
            fatal.get()?.let { throw it }
            // A stop that ended the loops quietly is raised here.
            stop.check()

            // Nothing renewed or expired: the round completed every file.
            if (!renew.get() && !retry.get()) {
                // The job keeps the duration rounded.
                if (prepared.duration > 0) synchronized(lock) {
                    // The job keeps 1423.6 seconds as 1424.0.
                    job.duration = prepared.duration.roundToLong().toDouble()
                }
                // Playlists are written before the manifest, and episode() requires the manifest,
                // so a found record has its playlists.
                prepared.finish(dir)
                val manifest = JSONObject()
                    .put("quality", prepared.quality)
                    .put("duration", if (prepared.duration > 0) prepared.duration else job.duration)
                    .put("segments", prepared.segments.json())
                    .put("bytes", synchronized(lock) { job.bytes })
                    .put("finishedAt", env.now())
                // Source-specific keys are merged in, overriding any equal key.
                val iter = prepared.meta.keys()
                while (iter.hasNext()) {
                    val k = iter.next(); manifest.put(k, prepared.meta.get(k))
                }
                Store.writeJson(File(dir, "episode.json"), manifest)
                // Deleting the shape file marks the folder complete.
                shapeFile.delete()
                return
            }

            // Any file fetched since the last look resets the stale
            // count; a file that keeps expiring on its own still dies.
            if (fetched.get() > 0) stale = 0 else stale++
            for (n in died) deaths[n] = (deaths[n] ?: 0) + 1
            // With maxStale 4: four rounds without a fetched file, or one file expiring in four
            // rounds, fail the episode.
            if (stale >= tune.maxStale ||
                (died.isNotEmpty() && died.any { (deaths[it] ?: 0) >= tune.maxStale })
            ) throw Code("stream_died")
            // A repeat round pauses kodikAgain first for elvodor sources.
            fresh = true
        }
    }

    // ── classification ────────────────────────────────────────────────

    private fun holdBusy(j: Job): Boolean {
        // The third consecutive refusal waits 600,000 ms; the sixth finds no wait, drops the entry
        // and reports false. Each refusal also rests the whole source.
        val prior = busy[j.id]
        prior?.timer?.cancel(false)
        val tries = (prior?.tries ?: 0) + 1
        rest(j.source)
        val wait = tune.busyBackoff.getOrNull(tries - 1) ?: run {
            busy.remove(j.id); return false
        }
        val e = Busy(tries, null)
        busy[j.id] = e
        // When the wait ends the network wait is cleared; if later returned null, the timer stays
        // null and any wake can clear it.
        e.timer = later(wait) {
            synchronized(lock) {
                busy[j.id]?.timer = null
                if (j.state == "queued" && j.waiting == "network") { j.waiting = null; emit(); pump() }
            }
        }
        return true
    }

    /**
     * Cancels a pending backoff and resets the try count.
     */
    private fun forgetBusy(id: String) {
        busy.remove(id)?.timer?.cancel(false)
    }

    // A busy answer rests its whole source for one retry interval.
    private fun rest(source: String) {
        // A new rest replaces an older one; if no timer can be scheduled the source is not marked
        // resting.
        resting.remove(source)?.cancel(false)
        resting[source] = later(tune.retryEvery) {
            synchronized(lock) { resting.remove(source); pump() }
        } ?: return
    }

    // ── telling two folders apart ─────────────────────────────────────

    private fun sameShape(kept: JSONObject, now: JSONObject): Boolean {
        // Values compare as text, so 720 and "720" match. Kept {"quality":720} matches now
        // {"quality":720,"total":300}.
        val keptKeys = kept.keys().asSequence().toList()
        // A shape holding only a quality is compared by quality alone.
        if (keptKeys.size == 1 && keptKeys[0] == "quality")
            return kept.opt("quality")?.toString() == now.opt("quality")?.toString()
        val nowKeys = now.keys().asSequence().toList()
        // Otherwise both shapes need the same keys with equal values.
        if (keptKeys.size != nowKeys.size) return false
        return nowKeys.all { kept.opt(it)?.toString() == now.opt(it)?.toString() }
    }

    // ── what Elvodor says about itself ─────────────────────────────────

    private fun cleanTitle(t: JSONObject?): JSONObject? {
        // animeId must be a positive whole number; strings are truncated and covers kept only as
        // https addresses.
        if (t == null) return null
        val animeId = num(t.opt("animeId"))
        if (animeId != floor(animeId) || animeId <= 0) return null
        val httpsOnly = { o: Any? -> str(o).takeIf { it.startsWith("https://") } ?: "" }
        return JSONObject()
            .put("animeId", animeId.toInt())
            .put("slug", str(t.opt("slug"), 200))
            .put("title", str(t.opt("title"), 300).ifEmpty { animeId.toInt().toString() })
            .put("description", str(t.opt("description"), 6_000))
            .put("poster", httpsOnly(t.opt("poster")))
            .put("art", httpsOnly(t.opt("art")))
            .put("year", num(t.opt("year")))
            .put("season", num(t.opt("season")))
            .put("type", str(t.opt("type"), 40))
            .put("minAge", num(t.opt("minAge")))
            .put("rating", num(t.opt("rating")))
            .put(
                "genres",
                JSONArray().also { a ->
                    val g = t.optJSONArray("genres") ?: JSONArray()
                    // At most 12 genres; an entry that is not an object becomes id 0 with an empty
                    // title.
                    for (i in 0 until minOf(g.length(), 12)) {
                        val x = g.optJSONObject(i)
                        a.put(JSONObject().put("id", num(x?.opt("id"))).put("title", str(x?.opt("title"), 80)))
                    }
                },
            )
    }

    // The title is stored at once; its covers are fetched best-effort on
    // the side executor.
    private fun keepTitle(t: JSONObject) {
        // The title is cached in memory and on disk before covers are fetched.
        val id = t.getInt("animeId")
        synchronized(lock) { titles[id] = t }
        Store.writeJson(File(titlesDir, "$id.json"), t)
        side.execute {
            // keepFile skips existing files, so each cover is fetched once per title.
            keepFile("$id.jpg", t.optString("poster"))
            keepFile("$id.art.jpg", t.optString("art"))
            // A cover that lands later than its episodes must still surface.
            synchronized(lock) { emit() }
        }
    }

    /**
     * Uses a fresh Stop, so close cannot interrupt it; any failure just removes the partial file.
     */
    private fun keepFile(name: String, url: String) {
        val target = File(titlesDir, name)
        if (url.isEmpty() || target.isFile) return
        val part = File(titlesDir, "$name.partial")
        try {
            fetcher.file(url, "elvodor", Stop(), part)
            part.renameTo(target)
        } catch (e: Exception) {
            part.delete()
        }
    }

    /**
     * Runs under the lock so two enqueues of one title cannot drop each other's voices.
     */
    private fun keepEpisodes(
        animeId: Int, voiceKey: String, voiceName: String, source: String, track: String,
        kind: String?, elvodorKey: String?, episodes: List<JSONObject>,
    ) {
        val file = File(titlesDir, "$animeId.episodes.json")
        synchronized(lock) {
            val kept = Store.readJson(file) ?: JSONObject()

            // Merged by id with what was kept before, and rewritten whole
            // in episode order.
            val merged = LinkedHashMap<String, JSONObject>()
            val prior = kept.optJSONObject(voiceKey)?.optJSONArray("episodes") ?: JSONArray()
            for (i in 0 until prior.length()) {
                val p = prior.optJSONObject(i) ?: continue
                merged[p.optString("id")] = p
            }
            // New episodes replace earlier entries with the same id.
            for (e in episodes) merged[e.getString("id")] = e

            val current = JSONArray()
            // sortedBy is stable, so equal orders keep merge order.
            for (e in merged.values.sortedBy { it.optDouble("order") }) current.put(e)
            val entry = JSONObject()
                .put("name", voiceName).put("episodes", current).put("source", source)
            if (track.isNotEmpty()) entry.put("track", track)
            if (kind != null) entry.put("kind", kind)
            if (elvodorKey != null) entry.put("elvodorKey", elvodorKey)
            kept.put(voiceKey, entry)
            Store.writeJson(file, kept)
        }
    }

    // A loaded job gets a known source and a readable error code; an
    // unfinished elvodor2 job without a usable track fails with no_track.
    private fun restored(j: Job): Job {
        // Any unknown source becomes "elvodor".
        val source = if (j.source == "elvodor2") "elvodor2" else "elvodor"
        val job = j.copy(
            source = source,
            error = j.error?.takeIf { it.matches(CODE) } ?: j.error?.let { "error" },
        )
        if (source == "elvodor2" && !Hls.goodTrack(job.track) && job.state != "done") {
            job.state = "error"; job.error = "no_track"
        }
        return job
    }

    private fun settingsOf(o: JSONObject?): Settings {
        val d = Settings()
        o ?: return d
        // A saved quality off the list falls back to the default.
        val q = o.optInt("quality", d.quality).takeIf { it in listOf(1080, 720, 480, 360) } ?: d.quality
        return Settings(
            quality = q,
            wifiOnly = o.optBoolean("wifiOnly", d.wifiOnly),
            askQuality = o.optBoolean("askQuality", d.askQuality),
            notify = o.optBoolean("notify", d.notify),
        )
    }

    companion object {
        /**
         * Waits that only a network rule imposes.
         */
        val RULES = setOf("wifi", "saver", "battery")

        // What holds until the network rules allow transfers again.
        val RULE_WAITS = RULES + "network"

        // Refusals that back off on a schedule instead of waiting for a wake.
        val BUSY = setOf("rate_limited", "source2_unavailable")

        // Waits the retry timer leaves alone.
        val UNRETRIED = setOf("update")

        val KINDS = setOf("voice", "subs", "original")
        private val CODE = Regex("^[a-z0-9_]{1,40}$")

        /**
         * Message "no_stream" stays; "Socket closed" becomes "error".
         */
        fun errorCode(e: Throwable): String = e.message.orEmpty().takeIf(CODE::matches) ?: "error"

        /**
         * Fields are joined with "|".
         */
        fun jobId(animeId: Int, voiceKey: String, episodeId: String) = "$animeId|$voiceKey|$episodeId"

        // Folder names are lowercase ASCII, bounded, and end in a short
        // hash of the raw value.
        fun episodeDir(animeId: Int, voiceKey: String, episodeId: String) =
            "$animeId/${folderName("v-", voiceKey)}/${folderName("ep-", episodeId)}"

        /**
         * The readable part keeps at most 24 lowercase alphanumeric characters with dashes; the 8
         * hex characters of SHA-1 keep different raw values apart. "Ep 12!" becomes "ep-ep-12-"
         * plus 8 hex characters.
         */
        fun folderName(prefix: String, raw: String): String {
            val readable = raw.lowercase().replace(Regex("[^a-z0-9]+"), "-")
                .removePrefix("-").removeSuffix("-").take(24)
            return prefix + (if (readable.isNotEmpty()) "$readable-" else "") + sha1(raw).take(8)
        }

        private fun sha1(s: String): String = MessageDigest.getInstance("SHA-1")
            .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Daemon threads do not keep the process alive.
         */
        private fun daemon(name: String) = ThreadFactory {
            Thread(it, name).apply { isDaemon = true }
        }

        // A number, numeric string or boolean as a finite double;
        // anything else, and any non-finite value, is 0.
        private fun num(v: Any?): Double {
            // " 3 " gives 3.0, "abc" gives 0, true gives 1.0.
            val n = when (v) {
                is Number -> v.toDouble()
                is String -> v.trim().toDoubleOrNull() ?: Double.NaN
                is Boolean -> if (v) 1.0 else 0.0
                else -> return 0.0
            }
            return if (n.isFinite()) n else 0.0
        }

        /**
         * Non-strings become empty; strings are cut to max characters.
         */
        private fun str(v: Any?, max: Int = 2_000) = (v as? String)?.take(max).orEmpty()
    }
}
