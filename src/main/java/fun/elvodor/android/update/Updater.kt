package `fun`.elvodor.android.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Checks the update feed, downloads the announced release and verifies it against
 * the feed's SHA-256 before it is offered to the platform installer ([ready]).
 */
class Updater(
    private val dir: File,
    private val net: Net,
    private val installed: Int,
    private val sdk: Int,
    private val keys: List<ByteArray> = Feeds.pinned(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val free: (File) -> Long = { it.usableSpace },
    private val tick: Long = 250,
) {
    @Volatile
    var state: State = State()
        private set

    // The copy-on-write list lets a listener unsubscribe while it is being notified.
    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()

    init {
        // The directory must exist before restore() lists or writes files in it.
        dir.mkdirs()
        restore()
    }

    // The returned function removes this listener.
    fun listen(listener: (State) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    // The state is stored before listeners run. They run synchronously on the caller's thread.
    private fun set(next: State) {
        state = next
        listeners.forEach { it(next) }
    }

    // --- feed ---

    /** Reads the feed and turns it into an offer. */
    fun check(): State {
        val current = state
        if (current.phase == Phase.DOWNLOADING || current.phase == Phase.INSTALLING) return current
        // A known result is never hidden by a new attempt; only a first read may explain itself.
        val known = current.feed != null &&
            (current.phase == Phase.AVAILABLE || current.phase == Phase.READY)
        // A known offer stays visible during the read. Its failures only move checkedAt forward.
        if (!known) set(current.copy(phase = Phase.CHECKING, fail = null))

        val got = try {
            net.get(FEED).use { resp ->
                resp ?: return failCheck(known, Fail.OFFLINE)
                // A body over 16 KiB reads as null and is treated as a bad feed.
                resp.status to if (resp.status == 200) resp.body.readText(Feeds.MAX_BYTES) else null
            }
        } catch (e: IOException) {
            return failCheck(known, Fail.OFFLINE)
        }
        val (status, article) = got
        val now = clock()

        // A missing feed means nothing newer than the installed build.
        if (status == 404) return latest(now)
        if (status != 200) return failCheck(known, Fail.OFFLINE)
        if (article == null) return failCheck(known, Fail.FEED, now)

        return when (val read = Feeds.read(article, keys)) {
            is Feeds.Read.Bad -> failCheck(known, Fail.FEED, now)
            // An unsigned feed drops any stored release.
            is Feeds.Read.Unsigned -> {
                clean(null)
                // The memo is saved without a feed, so a restart does not bring the dropped
                // release back.
                memo(now, null)
                set(State(Phase.ERROR, now, fail = Fail.SIGNATURE))
                state
            }
            is Feeds.Read.Good -> {
                // The raw article is stored, not the parsed feed, so restore() checks its
                // signature again.
                memo(now, article)
                offer(read.feed, now)
            }
        }
    }

    private fun failCheck(known: Boolean, why: Fail, at: Long? = null): State {
        if (known) {
            // The time is updated only when the feed was actually fetched. Network failures leave
            // checkedAt unchanged.
            at?.let { set(state.copy(checkedAt = it)) }
            return state
        }
        set(state.copy(phase = Phase.ERROR, checkedAt = at ?: state.checkedAt, feed = null,
            downloaded = 0, total = 0, fail = why))
        return state
    }

    /** The installed build is the newest one: drop any stored release. */
    private fun latest(at: Long): State {
        clean(null)
        memo(at, null)
        set(State(Phase.LATEST, at))
        return state
    }

    /** Keeps a verified slot across the read only when that read points at it. */
    private fun offer(feed: Feed, at: Long): State {
        if (feed.versionCode <= installed) return latest(at)
        // Only this release's apk and part survive, plus the memo.
        clean(feed)
        val offer = when {
            feed.minSdk > sdk -> State(Phase.ERROR, at, feed, fail = Fail.UNSUPPORTED)
            // Only the size is compared here. matches() re-hashes the file when a full check is
            // needed.
            apkOf(feed).let { it.isFile && it.length() == feed.size } ->
                State(Phase.READY, at, feed, feed.size, feed.size)
            else -> State(Phase.AVAILABLE, at, feed, total = feed.size)
        }
        set(offer)
        return offer
    }

    // --- apk ---

    private fun apkOf(feed: Feed) = File(dir, "elvodor-android-${feed.versionCode}.apk")
    private fun partOf(feed: Feed) = File(dir, "elvodor-android-${feed.versionCode}.apk.part")

    /** A verified update to hand to the platform installer; null until it is safe to install. */
    fun ready(): File? {
        val feed = state.feed ?: return null
        val file = apkOf(feed)
        // The file must exist and have the announced size. Anything else gives null.
        return file.takeIf { it.isFile && it.length() == feed.size }
    }

    @Volatile
    private var cancelled = false

    /** Cancels an in-flight download. Never touches the installed slot or a verified apk. */
    fun cancel() {
        cancelled = true
    }

    /**
     * Downloads [state].feed and verifies it byte-for-byte.
     *
     * Resumes a previous partial download. The part file only becomes the update
     * once it re-hashes to the feed's SHA-256; anything else is discarded.
     */
    fun download(): State {
        val current = state
        val feed = current.feed ?: return current
        if (current.phase == Phase.READY || current.phase == Phase.DOWNLOADING ||
            current.phase == Phase.INSTALLING || feed.versionCode <= installed || feed.minSdk > sdk
        ) return current
        // A cancel() made before this call is forgotten.
        cancelled = false

        val part = partOf(feed)
        var at = if (part.isFile) part.length() else 0L
        // A part file longer than the release cannot be a prefix of it.
        if (at > feed.size) {
            part.delete()
            at = 0
        }

        // Keep HEADROOM free beyond what the rest of the download needs.
        val spare = free(dir) - (feed.size - at) - HEADROOM
        if (spare < 0) {
            set(current.copy(phase = Phase.AVAILABLE, fail = Fail.SPACE, shortfall = -spare))
            return state
        }

        set(State(Phase.DOWNLOADING, current.checkedAt, feed, at, feed.size))
        val hash = MessageDigest.getInstance("SHA-256")
        var last = 0L
        try {
            // Replay the bytes already on disk so that the hash covers the whole file and not just
            // the resumed tail.
            if (at > 0) part.inputStream().use { copy(it, null, hash) }

            // The part file may already be complete; only the hash decides.
            if (at == feed.size) {
                // A complete part file is checked without touching the network.
                if (hex(hash.digest()) == feed.sha256) return promote(feed, part)
                part.delete()
                at = 0
                set(state.copy(downloaded = 0))
            }

            var resp = net.get(BASE + feed.file, at) ?: return stopped(feed, Fail.OFFLINE)
            if (resp.status == 416 && at > 0) {
                // Range not satisfiable: the part file no longer matches the server copy.
                resp.close()
                part.delete()
                at = 0
                // The hash already holds the discarded part's bytes, so it must restart with the
                // file.
                hash.reset()
                set(state.copy(downloaded = 0))
                resp = net.get(BASE + feed.file, 0) ?: return stopped(feed, Fail.OFFLINE)
            }

            resp.use {
                // Only a 206 reply to a ranged request continues the part file. A 200 reply sends
                // the whole file, so the hash and offset start over and the part is truncated.
                val append = it.status == 206 && at > 0
                if (!append && it.status != 200) return stopped(feed, Fail.OFFLINE)

                if (!append) {
                    hash.reset()
                    at = 0
                }

                // A length the feed never announced is a wrong file, not a slow one.
                if (it.length >= 0 && at + it.length != feed.size) {
                    part.delete()
                    return stopped(feed, Fail.CHECKSUM)
                }

                FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(65_536)
                    while (true) {
                        // The cancel flag is checked once per 64 KiB read, so it takes effect only
                        // between reads.
                        if (cancelled) {
                            // The partial file is not a release: it must never become one.
                            out.close()
                            part.delete()
                            set(State(Phase.AVAILABLE, state.checkedAt, feed, total = feed.size))
                            return state
                        }
                        val read = it.body.read(buf)
                        if (read < 0) break
                        at += read
                        // A stream longer than the release is a wrong file, not a download to finish.
                        if (at > feed.size) {
                            out.close()
                            part.delete()
                            return stopped(feed, Fail.CHECKSUM)
                        }
                        out.write(buf, 0, read)
                        hash.update(buf, 0, read)
                        val now = clock()
                        if (now - last >= tick) {
                            set(state.copy(downloaded = at))
                            last = now
                        }
                    }
                    // Flush to disk before the hash check and the rename, so a verified apk is not
                    // left half-written.
                    out.fd.sync()
                }
            }

            return if (part.length() == feed.size && hex(hash.digest()) == feed.sha256) {
                promote(feed, part)
            } else {
                // A mismatched partial must never be resumed into a "correct" file.
                part.delete()
                stopped(feed, Fail.CHECKSUM)
            }
        } catch (e: IOException) {
            // The part file is kept, so the next download() resumes from it.
            return stopped(feed, Fail.OFFLINE)
        }
    }

    /** The part file just re-hashed to the feed's checksum; only then does it become the update. */
    private fun promote(feed: Feed, part: File): State {
        val file = apkOf(feed)
        // Clears any stale file under the final name before the rename.
        file.delete()
        // A failed rename is reported as SPACE. The part file stays on disk.
        if (!part.renameTo(file)) return stopped(feed, Fail.SPACE)
        set(State(Phase.READY, state.checkedAt, feed, feed.size, feed.size))
        return state
    }

    /** The part file survives for the next attempt; only the phase steps back. */
    private fun stopped(feed: Feed, why: Fail): State {
        set(State(Phase.AVAILABLE, state.checkedAt, feed, 0, feed.size, why))
        return state
    }

    /** Re-verifies a file against a feed's size and SHA-256. */
    fun matches(file: File, feed: Feed): Boolean {
        if (!file.isFile || file.length() != feed.size) return false
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { copy(it, null, hash) }
        return hex(hash.digest()) == feed.sha256
    }

    /** The system installer asked for consent: the update is out of our hands for now. */
    fun installing() {
        // Only a READY update can move to INSTALLING.
        if (state.phase == Phase.READY) set(state.copy(phase = Phase.INSTALLING, fail = null))
    }

    /**
     * The system installer finished.
     *
     * null            the install went through
     * [Fail.CHECKSUM] the stored apk is dropped and must be downloaded again
     * OTHER           the stored apk is kept for another attempt
     */
    fun installed(fail: Fail?) {
        val feed = state.feed ?: return
        if (fail == null) {
            // The new build takes over; stay in INSTALLING.
            set(state.copy(phase = Phase.INSTALLING, fail = null))
            return
        }
        if (fail == Fail.CHECKSUM) {
            // The bytes went out and came back wrong: nothing trustworthy is left in the
            // slot, and resuming from it would only fail the same way.
            apkOf(feed).delete()
            set(State(Phase.AVAILABLE, state.checkedAt, feed, total = feed.size, fail = Fail.CHECKSUM))
            return
        }
        // A stored apk stays installable instead of being downloaded again.
        set(State(if (ready() != null) Phase.READY else Phase.AVAILABLE,
            state.checkedAt, feed, feed.size, feed.size, fail))
    }

    /** The installer went away without a result: step back from INSTALLING. */
    fun installQuiet() {
        // Falls back to READY only while the apk is still on disk with the announced size.
        if (state.phase == Phase.INSTALLING) {
            set(state.copy(phase = if (ready() != null) Phase.READY else Phase.AVAILABLE))
        }
    }

    // --- memory ---

    private fun memoFile() = File(dir, "last.json")

    private fun memo(at: Long, feed: String?) {
        val json = JSONObject().put("checkedAt", at).also { if (feed != null) it.put("feed", feed) }
        try {
            memoFile().writeText(json.toString())
        } catch (e: IOException) {
            // Best effort.
        }
    }

    private fun restore() {
        val json = try {
            JSONObject(memoFile().readText())
        } catch (e: Exception) {
            // A missing or damaged memo: start clean.
            clean(null)
            return
        }
        // A missing or zero checkedAt becomes null.
        val at = json.optLong("checkedAt", 0).takeIf { it > 0 }
        val article = json.optString("feed").takeIf { it.isNotEmpty() }
        val opened = article?.let { Feeds.read(it, keys) }

        // The stored feed is verified again against the current keys. A feed that no longer
        // verifies gives no offer.
        state = if (opened !is Feeds.Read.Good || opened.feed.versionCode <= installed) {
            // Unverified feed, or the one the installed build came out of: no offer.
            clean(null)
            when {
                // LATEST is restored only when a check time was stored without a feed.
                at != null && article == null -> State(Phase.LATEST, at)
                else -> State(Phase.IDLE, at)
            }
        } else {
            // Only the files of the offered release survive; the rest goes.
            val feed = opened.feed
            clean(feed)
            when {
                feed.minSdk > sdk -> State(Phase.ERROR, at, feed, fail = Fail.UNSUPPORTED)
                // A complete apk survives a restart.
                apkOf(feed).let { it.isFile && it.length() == feed.size } ->
                    State(Phase.READY, at, feed, feed.size, feed.size)
                // A partial keeps its feed: the next download can resume from it.
                else -> State(Phase.AVAILABLE, at, feed, total = feed.size)
            }
        }
    }

    /** Deletes everything in [dir] except the memo and the files of [keep]. */
    private fun clean(keep: Feed?) {
        val kept = setOfNotNull(
            "last.json",
            keep?.let { apkOf(it).name },
            keep?.let { partOf(it).name },
        )
        // listFiles() returns null for an unreadable directory, in which case nothing is deleted.
        dir.listFiles()?.forEach {
            if (it.name !in kept) it.delete()
        }
    }

    companion object {
        /** Six hours between checks. */
        const val CHECK_EVERY_MS = 6L * 60 * 60 * 1_000

        /** Free space kept beyond the download itself. */
        const val HEADROOM = 16L * 1024 * 1024

        private const val BASE = Feeds.BASE
        private const val FEED = Feeds.LATEST

        /**
         * Lowercase hex, two digits per byte: the byte -1 becomes "ff". feed.sha256 must use the
         * same form to match.
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

        private fun copy(input: InputStream, out: OutputStream?, hash: MessageDigest) {
            val buf = ByteArray(65_536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                out?.write(buf, 0, read)
                hash.update(buf, 0, read)
            }
        }

        private fun InputStream.readText(max: Int): String? {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8_192)
            while (true) {
                val read = read(buf)
                // Decoding happens only at the end, so a UTF-8 character split across reads stays
                // intact.
                if (read < 0) return out.toString(Charsets.UTF_8.name())
                out.write(buf, 0, read)
                // Exactly max bytes are still accepted. One byte more gives null.
                if (out.size() > max) return null
            }
        }
    }
}
