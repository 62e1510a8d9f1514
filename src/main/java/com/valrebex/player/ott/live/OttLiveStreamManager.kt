package com.valrebex.player.ott.live

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.models.video.LiveStatus

/**
 * Plays a live stream as its status allows: only a started stream is loaded into the [player];
 * every other status, and a failure to play, reaches [onLiveEvent].
 */
class OttLiveStreamManager(
    private val player: VimeoVideoPlayer,
    private val onLiveEvent: (LiveEvent) -> Unit
) {
    sealed class LiveEvent {
        object Ready : LiveEvent()
        object Disconnected : LiveEvent()
        object NotStarted : LiveEvent()
        object Ended : LiveEvent()
        /** The stream has no file to play yet. */
        object NoFileFound : LiveEvent()
        class PlaybackError(val liveStatus: LiveStatus) : LiveEvent()
    }

    /**
     * Kept so that a later playback error reports the status the stream was started with.
     */
    private var liveStatus = LiveStatus.SCHEDULED

    init {
        // This registration lets the player pass a live video's errors back; a second manager for
        // the same player takes them over.
        player.liveStreamManager = this
    }

    fun start(playbackInfo: PlaybackInfo, liveStatus: LiveStatus) {
        this.liveStatus = liveStatus
        when (liveStatus) {
            LiveStatus.SCHEDULED -> onLiveEvent(LiveEvent.NotStarted)
            LiveStatus.DISCONNECTED -> onLiveEvent(LiveEvent.Disconnected)
            LiveStatus.ENDED -> onLiveEvent(LiveEvent.Ended)
            LiveStatus.STARTED -> {
                // Ready is raised before the load begins, so it does not mean the stream is
                // playing.
                onLiveEvent(LiveEvent.Ready)
                player.loadVideo(playbackInfo)
            }
        }
    }

    /** A stream without a file to play has none yet; any other failure is told with the status. */
    internal fun onPlaybackError(exception: Exception) {
        // NoSuchElementException comes from OttStreamProvider when the video has no HLS file.
        onLiveEvent(if (exception is NoSuchElementException) LiveEvent.NoFileFound else LiveEvent.PlaybackError(liveStatus))
    }
}
