/*
 * Each status update refreshes the duration, saves the previous cached states, overwrites the
 * caches from the client, and then compares the player state with the saved values to decide which
 * event, if any, to raise.
 */
package com.valrebex.player.chromecast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valrebex.player.chromecast.CastManager.CastEvent
import com.valrebex.player.ott.models.video.Duration

/**
 * Turns the receiver's status updates into the [CastManager]'s caches and duration, and raises a
 * status event only when the state actually changes, since the receiver repeats its status often.
 */
internal class RemoteMediaCallback(private val castManager: CastManager) : RemoteMediaClient.Callback() {

    override fun onStatusUpdated() {
        val client = castManager.getRemoteMediaClient() ?: return

        // streamDuration is in milliseconds, so 125400 becomes 125 seconds by integer division; a
        // zero or unknown value, as for a live stream, keeps the old duration.
        client.mediaInfo?.streamDuration?.takeIf { it > 0 && it != MediaInfo.UNKNOWN_DURATION }?.let {
            castManager.duration = Duration.fromSeconds(it / 1000)
        }

        // These are read before the caches are overwritten, because the branches below compare
        // against them.
        val wasBuffering = castManager.isBufferingCache
        val wasPaused = castManager.isPausedCache
        val wasPlaying = castManager.isPlayingCache
        castManager.isBufferingCache = client.isBuffering
        castManager.isPausedCache = client.isPaused
        // Buffering counts as playing.
        castManager.isPlayingCache = client.isPlaying || client.isBuffering

        when (client.playerState) {
            MediaStatus.PLAYER_STATE_BUFFERING -> if (!wasBuffering) raise(CastEvent.ON_VIDEO_STARTED_BUFFERING)
            MediaStatus.PLAYER_STATE_PLAYING -> {
                if (wasBuffering) raise(CastEvent.ON_VIDEO_FINISHED_BUFFERING)
                if (wasPaused) raise(CastEvent.ON_VIDEO_RESUMED)
            }
            MediaStatus.PLAYER_STATE_PAUSED -> if (!wasPaused) raise(CastEvent.ON_VIDEO_PAUSED)
            MediaStatus.PLAYER_STATE_IDLE -> when (client.idleReason) {
                // The flag keeps repeated finished statuses from raising the event twice.
                MediaStatus.IDLE_REASON_FINISHED -> if (!castManager.finished) {
                    castManager.finished = true
                    raise(CastEvent.ON_VIDEO_PLAYBACK_FINISHED)
                }
                // A cancel is reported only for media that was playing or paused before.
                MediaStatus.IDLE_REASON_CANCELED -> if (wasPlaying || wasPaused) raise(CastEvent.ON_VIDEO_LOADING_CANCELED)
            }
        }
    }

    /**
     * Logs the event's name, then passes the event to the CastManager.
     */
    private fun raise(event: CastEvent) {
        castManager.logEvent(event.name)
        castManager.triggerCastEvent(event)
    }
}
