package tv.vhx.tv.player

import androidx.leanback.widget.PlaybackSeekDataProvider

/**
 * Seeks through a video of [durationMs] in steps of ten seconds, ending at its end; it has no
 * thumbnails.
 */
class TvPlaybackSeekProvider(private val durationMs: Long) : PlaybackSeekDataProvider() {

    /**
     * Ceiling of the duration over the step, plus one, so the last position is the end. For 25,000
     * ms that gives 3 + 1 = 4 positions: 0, 10,000, 20,000 and 25,000. A zero duration gives only
     * 0.
     */
    override fun getSeekPositions(): LongArray =
        LongArray(((durationMs + STEP_MS - 1) / STEP_MS).toInt() + 1) { minOf(it * STEP_MS, durationMs) }

    private companion object {
        const val STEP_MS = 10_000L
    }
}
