/*
 * Exercises Updater directly: check turns a signed feed into phases and failure reasons, and
 * download writes a part file, resumes or restarts it, and keeps only bytes that match the feed.
 * Each Updater gets a fresh temporary folder and the build code 2020000, which is below the
 * default feed's 2030000, so a served feed is an offer. Most cases fetch through HttpNet from what
 * Fixture.serve last wrote; in other cases a Net object returns no reply or ignores the resume
 * offset. The Ed25519 checks confirm that malformed input yields false rather than an exception.
 */
package `fun`.elvodor.android.update

import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Check and download through HttpNet against the stub server, which serves what [Fixture.serve] put there. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Gives each updater its own folder, so part files and releases from different cases don't
     * mix.
     */
    @get:Rule val tmp = TemporaryFolder()

    private fun updater(net: Net = HttpNet(), keys: List<ByteArray> = listOf(Fixture.key), dir: File = tmp.newFolder()) =
        Updater(dir, net, 2020000, 30, keys, tick = 0)

    /**
     * Stops serving after each test, so a later test sees a 404 unless it serves again.
     */
    @After fun tearDown() = Fixture.serve(null)

    @Test
    fun checkTurnsTheSignedFeedIntoAnOffer() {
        Fixture.serve(Fixture.feed())
        val u = updater()
        val s = u.check()
        assertEquals(Phase.AVAILABLE, s.phase)
        assertEquals("2.3.0", s.feed!!.version)
        // total comes from the feed's size, here the 200,000 bytes of Fixture.apk.
        assertEquals(Fixture.apk.size.toLong(), s.total)
        Fixture.serve(null)
        // Once the feed is gone (404), check answers LATEST, not an error.
        assertEquals(Phase.LATEST, u.check().phase)
    }

    @Test
    fun checkFailsWithItsReason() {
        // failOf serves the feed, builds a fresh updater with the given keys and Net, requires
        // phase ERROR and returns its failure.
        fun failOf(feed: String, keys: List<ByteArray> = listOf(Fixture.key), net: Net = HttpNet()): Fail? {
            Fixture.serve(feed)
            return updater(net, keys).check().also { assertEquals(Phase.ERROR, it.phase) }.fail
        }
        // The app's pinned keys don't include the key generated by this run, so the signature
        // check fails.
        assertEquals(Fail.SIGNATURE, failOf(Fixture.feed(), Feeds.pinned()))
        // A body of 16,385 spaces and a feed holding only platform both fail as FEED.
        assertEquals(Fail.FEED, failOf(" ".repeat(16_385)))
        assertEquals(Fail.FEED, failOf("{\"platform\":\"android\"}"))
        // A feed with minSdk 31 fails as UNSUPPORTED for this updater.
        assertEquals(Fail.UNSUPPORTED, failOf(Fixture.feed(minSdk = 31)))
        // No answer at all, which the server can't give.
        assertEquals(Fail.OFFLINE, failOf(Fixture.feed(), net = object : Net {
            // A Net that returns no reply makes check fail as OFFLINE.
            override fun get(url: String, from: Long): Reply? = null
        }))
        // Malformed keys and signatures are a plain no.
        assertFalse(Ed25519.verify(ByteArray(1), ByteArray(64), ByteArray(31)))
        // A signature of 63 bytes and, in the lines around it, a key of 31 bytes or an all-0xFF
        // key and signature all yield false rather than throwing.
        assertFalse(Ed25519.verify(ByteArray(1), ByteArray(63), Fixture.key))
        assertFalse(Ed25519.verify(ByteArray(1), ByteArray(64) { -1 }, ByteArray(32) { -1 }))
    }

    @Test
    fun downloadMakesTheReleaseReady() {
        Fixture.serve(Fixture.feed())
        val u = updater()
        u.check()
        assertEquals(Phase.READY, u.download().phase)
        assertArrayEquals(Fixture.apk, u.ready()!!.readBytes())
    }

    @Test
    fun downloadKeepsOnlyVerifiedBytes() {
        // offered serves the feed and bytes, checks with a new updater in a new folder, and
        // optionally writes a part file named after Fixture.APK; it returns the updater and that
        // part file.
        fun offered(feed: String, served: ByteArray, part: ByteArray? = null, net: Net = HttpNet()): Pair<Updater, File> {
            val dir = tmp.newFolder()
            Fixture.serve(feed, served)
            val u = updater(net, dir = dir).also { it.check() }
            return u to File(dir, Fixture.APK + ".part").also { f -> part?.let { f.writeBytes(it) } }
        }
        // A part file resumes with a Range request: the served head is wrong, so only a resume verifies.
        val badHead = Fixture.apk.copyOf().also { it.fill(0, 0, 1000) }
        // The served bytes have their first 1000 bytes zeroed, but the part file already holds the
        // true first 1000, so READY means the download resumed at offset 1000.
        assertEquals(Phase.READY, offered(Fixture.feed(), badHead, Fixture.apk.copyOf(1000)).first.download().phase)
        // A 200 answer to the range (the server always gives 206) restarts the file.
        val noRange = object : Net {
            // Ignores the offset and fetches the whole file, which is answered with 200 instead of
            // 206.
            override fun get(url: String, from: Long) = HttpNet().get(url)
        }
        // The 1000 zero bytes in the part file are discarded, and the full download verifies.
        offered(Fixture.feed(), Fixture.apk, ByteArray(1000), noRange).first.let { u ->
            assertEquals(Phase.READY, u.download().phase)
            assertArrayEquals(Fixture.apk, u.ready()!!.readBytes())
        }
        // A wrong hash or length in the feed drops the bytes as a checksum failure.
        val wrong = Fixture.apk.copyOf().also { it[5] = 0 }
        // Two cases: a feed hashed over altered bytes while the true apk is served, and a correct
        // feed while 200,001 bytes are served.
        for ((feed, served) in listOf(Fixture.feed(wrong) to Fixture.apk, Fixture.feed() to Fixture.apk + ByteArray(1))) {
            val (u, part) = offered(feed, served)
            val s = u.download()
            assertEquals(Phase.AVAILABLE to Fail.CHECKSUM, s.phase to s.fail)
            assertFalse(part.exists())
            assertNull(u.ready())
        }
        // Cancel keeps nothing half-done.
        val (u, part) = offered(Fixture.feed(), Fixture.apk)
        // Cancels as soon as any byte has arrived.
        u.listen { if (it.downloaded > 0) u.cancel() }
        // download returns to AVAILABLE with the same checkedAt, feed and total of 200,000, and
        // the other fields at their defaults, so no failure is recorded.
        assertEquals(State(Phase.AVAILABLE, u.state.checkedAt, u.state.feed, total = 200_000), u.download())
        assertFalse(part.exists())
        assertNull(u.ready())
    }
}
