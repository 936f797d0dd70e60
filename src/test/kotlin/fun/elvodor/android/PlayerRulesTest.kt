/*
 * Checks the small pure helpers of PlayerRules: seconds to milliseconds, the speed handed to the
 * media session, the artwork address filter, and the PlaybackState action mask built from three
 * flags.
 */
package `fun`.elvodor.android

import android.media.session.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @Test
    fun rules() {
        assertEquals(12_500L, PlayerRules.millis(12.5))
        // Every non-finite, zero or negative duration gives 0 ms.
        for (unknown in listOf(Double.NaN, Double.POSITIVE_INFINITY, 0.0, -3.0)) assertEquals(0L, PlayerRules.millis(unknown))

        // A paused state reports speed 0 whatever the rate. While playing, any rate that is not
        // finite and positive falls back to 1.
        assertEquals(0f, PlayerRules.mediaSpeed(false, 2.0))
        assertEquals(2f, PlayerRules.mediaSpeed(true, 2.0))
        for (bad in listOf(Double.NaN, Double.POSITIVE_INFINITY, 0.0, -1.0)) assertEquals(1f, PlayerRules.mediaSpeed(true, bad))

        assertTrue(PlayerRules.artworkAllowed("https://cdn.x/p.jpg"))
        assertTrue(PlayerRules.artworkAllowed("https://" + "a".repeat(2040)))
        for (bad in listOf(null, "http://cdn.x/p.jpg", "https://" + "a".repeat(2041))) assertFalse(PlayerRules.artworkAllowed(bad))

        assertEquals(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP, PlayerRules.mediaActions(true, true, false))
        val on = PlayerRules.mediaActions(false, false, true)
        assertEquals(0L, on and (PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_SKIP_TO_NEXT))
        assertTrue(on and PlaybackState.ACTION_PLAY_PAUSE != 0L)
        val all = PlayerRules.mediaActions(true, true, true)
        // Setting the first two flags on top of the third adds exactly seek and skip-to-next
        // beyond the third flag's own mask.
        assertEquals(PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_SKIP_TO_NEXT, all and on.inv())
    }
}
