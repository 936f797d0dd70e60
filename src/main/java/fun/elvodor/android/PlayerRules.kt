package `fun`.elvodor.android

import android.media.session.PlaybackState

// The plain rules behind the Now Playing session, kept apart from PlayerMedia.
object PlayerRules {
    /** Seconds to milliseconds; NaN, infinite, zero or negative give 0 (unknown). */
    fun millis(seconds: Double): Long =
        if (seconds.isFinite() && seconds > 0) (seconds * 1000).toLong() else 0

    /**
     * The session's actions. Off screen only pause and stop, the only ones PlayerMedia's callback
     * still hears there; seek-to needs a known duration, skip-to-next a next episode.
     */
    fun mediaActions(seekable: Boolean, next: Boolean, onScreen: Boolean): Long {
        if (!onScreen) return PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP
        var actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
            PlaybackState.ACTION_REWIND or PlaybackState.ACTION_FAST_FORWARD
        if (seekable) actions = actions or PlaybackState.ACTION_SEEK_TO
        if (next) actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
        return actions
    }

    /** 0 while paused; otherwise the rate when finite and above 0, else 1. */
    fun mediaSpeed(playing: Boolean, rate: Double): Float =
        when {
            !playing -> 0f
            rate.isFinite() && rate > 0 -> rate.toFloat()
            else -> 1f
        }

    /** Only https links of at most 2048 characters are fetched as art. */
    fun artworkAllowed(url: String?): Boolean =
        url != null && url.startsWith("https://") && url.length <= 2048
}
