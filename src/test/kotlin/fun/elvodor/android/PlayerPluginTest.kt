/*
 * Robolectric tests of the ElvodorPlayer plugin through MainActivity's bridge. show posts the
 * media notification and hands the session its metadata and playback state. clear removes the
 * notification, and button presses reach the page's media listener only while the activity is
 * started. SeenSession shadows MediaSession and keeps the last metadata and state in companion
 * fields, so the test can read them.
 */
package `fun`.elvodor.android

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

@RunWith(RobolectricTestRunner::class)
class PlayerPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built lazily, so the activity and its plugins load only when a test makes its first call.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun call(method: String, options: String = "{}") {
        // error starts out non-null, so a callback that never runs also fails the assertion.
        var error: String? = "no answer"
        screen.get().bridge!!.call("ElvodorPlayer", method, options) { _, e -> error = e }
        assertNull(error)
    }

    /**
     * The test expects duration 1440 s and position 12.5 s to arrive as 1_440_000 ms and 12_500
     * ms, and playing with rate 1.5 to give speed 1.5.
     */
    private val episode = """{"title":"Frieren","subtitle":"Episode 3","duration":1440,"position":12.5,"playing":true,"rate":1.5,"next":true}"""

    /** Keeps what PlayerMedia hands its session; Robolectric's own session drops it. */
    @Implements(MediaSession::class)
    class SeenSession : ShadowMediaSession() {
        /**
         * Records the value instead of passing it on.
         */
        @Implementation
        fun setMetadata(value: MediaMetadata?) { metadata = value }

        @Implementation
        fun setPlaybackState(value: PlaybackState?) { state = value }

        companion object {
            var metadata: MediaMetadata? = null
            var state: PlaybackState? = null
        }
    }

    @Test
    @Config(shadows = [SeenSession::class])
    fun showPostsTheMediaNotificationAndClearTakesItDown() {
        call("show", episode)
        // With next true and playing true, the notification carries four buttons in order: back
        // ten, pause, forward ten and next.
        val posted = shade.getNotification(PlayerMedia.NOTIFICATION_ID)
        assertEquals(PlayerMedia.CHANNEL, posted.channelId)
        assertEquals(
            listOf(R.string.player_back10, R.string.player_pause, R.string.player_forward10, R.string.player_next).map(app::getString),
            posted.actions.map { it.title.toString() },
        )
        // The notification must carry the media session token in its extras.
        assertTrue(posted.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))
        assertEquals("Episode 3", SeenSession.metadata!!.getString(MediaMetadata.METADATA_KEY_ARTIST))
        assertEquals(1_440_000L, SeenSession.metadata!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
        val state = SeenSession.state!!
        assertEquals(PlaybackState.STATE_PLAYING, state.state)
        assertEquals(12_500L, state.position)
        assertEquals(1.5f, state.playbackSpeed)

        call("clear")
        assertNull(shade.getNotification(PlayerMedia.NOTIFICATION_ID))
    }

    @Test
    fun notificationButtonsReachThePageOnScreenOnly() {
        val heard = mutableListOf<JSObject>()
        screen.get().bridge!!.addListener("ElvodorPlayer", "media") { heard += it }
        call("show", episode)
        val buttons = shade.getNotification(PlayerMedia.NOTIFICATION_ID).actions
        // buttons[1] is pause and buttons[2] is forward ten, which arrives as seekBy with offset
        // 10.
        buttons[1].actionIntent.send()
        buttons[2].actionIntent.send()
        // The broadcasts are delivered on the main looper, so it has to idle before the listener
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("pause", "seekBy"), heard.map { it.getString("action") })
        assertEquals(10.0, heard[1].getDouble("offset"), 0.0)

        // Stopping the activity runs handleOnStop, which sets onScreen to false.
        screen.stop()
        // A play button sent while off screen must not reach the listener, so the count stays at
        // 2.
        PlayerPlugin.button(app, "media", "play").send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, heard.size)
        // The notification is also expected to be gone once the activity has stopped.
        assertNull(shade.getNotification(PlayerMedia.NOTIFICATION_ID))
    }
}
