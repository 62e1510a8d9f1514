/*
 * Bridges the player library to Leanback's playback glue: player events become Callback calls, and
 * Leanback's transport actions are passed to the player. The state both sides share is prepared,
 * which turns true when the player starts, false on each new load or stop, and gates the reported
 * duration. A caller sets the callback and then calls startPlayback; detaching from the host stops
 * playback.
 */
package tv.vhx.tv.player

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.models.video.OttVideoInfo
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/**
 * Leanback's player adapter over a [VimeoVideoPlayer] that draws into [container]. Its events go
 * to the [Callback] given to [setCallback]; next and previous ask the callback, which knows the
 * history and the up-next list through [infoProvider]. No ad service runs here, so no ad plays.
 */
class TvPlayerAdapter(container: FrameLayout, val infoProvider: InfoProvider) : PlayerAdapter() {

    /**
     * Answers whether there is media before or after this video; the adapter only holds it for
     * others to ask.
     */
    interface InfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    /**
     * Leanback's PlayerAdapter events plus the app's own; this class never makes the ad calls or
     * the live-not-started call.
     */
    interface Callback {
        fun onPlayStateChanged(adapter: PlayerAdapter)
        fun onCurrentPositionChanged(adapter: PlayerAdapter)
        fun onBufferedPositionChanged(adapter: PlayerAdapter)
        fun onDurationChanged(adapter: PlayerAdapter)
        fun onPlayCompleted(adapter: PlayerAdapter)
        fun onPreparedStateChanged(adapter: PlayerAdapter)
        fun onBufferingStateChanged(adapter: PlayerAdapter, start: Boolean)
        fun onMetadataChanged(adapter: PlayerAdapter)
        fun onAdStarted(playerAdapter: TvPlayerAdapter)
        fun onAdFinished(playerAdapter: TvPlayerAdapter)
        fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter)
        fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean)
        fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter)
        fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter)
        fun onError(exception: Exception)
    }

    /**
     * Built with the adapter, so the loop setting is read once, when the adapter is made.
     */
    private val player = VimeoVideoPlayer(container.context, container).apply {
        setVimeoAnalyticsListener(AnalyticsClient.vimeoAnalyticsListener)
        setShouldLoop(VHXApplication.preferences.loopVideos)
    }
    /**
     * Null until setCallback; events that come before then are dropped.
     */
    private var callback: Callback? = null
    /**
     * False until the player reports that it started; reset by each new load and by a stop.
     */
    private var prepared = false

    /**
     * The info last handed to the player; the text tracks and the track choice are read from it.
     */
    var playbackInfo: PlaybackInfo? = null
        private set

    val textTracks: List<TextTrack>?
        get() = playbackInfo?.textTracks

    /** Where an ad service draws its controls; none runs here. */
    val customAdControlsContainer: ViewGroup? = null

    /** The text track shown, null for none; the player loads it. */
    var selectedTextTrackId: String? = null
        set(value) {
            field = value
            // Null, or an id that matches none of the tracks, selects no track, though the id is
            // still stored.
            player.selectTextTrack(value?.let { id -> textTracks?.firstOrNull { it.id == id } })
        }

    init {
        player.addVideoPlayerListener(object : VimeoVideoPlayerListener {
            // Loading reports that buffering started; finished buffering or the player's start
            // reports its end.
            override fun onLoadingVideo() = callback?.onBufferingStateChanged(this@TvPlayerAdapter, true) ?: Unit
            override fun onVideoLoaded() = Unit
            override fun onVideoPlayerStartedBuffering() = callback?.onBufferingStateChanged(this@TvPlayerAdapter, true) ?: Unit
            // Only the event goes on; the buffered position it carries is not passed to the
            // callback.
            override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {
                callback?.onBufferingStateChanged(this@TvPlayerAdapter, false)
                callback?.onBufferedPositionChanged(this@TvPlayerAdapter)
            }

            // A load's start marks it prepared and announces everything at once. prepared turns
            // true first, because duration reads 0 until then; metadata and duration follow, then
            // prepared and play state, then subtitles.
            override fun onVideoPlayerStarted() {
                prepared = true
                callback?.apply {
                    onBufferingStateChanged(this@TvPlayerAdapter, false)
                    onMetadataChanged(this@TvPlayerAdapter)
                    onDurationChanged(this@TvPlayerAdapter)
                    onPreparedStateChanged(this@TvPlayerAdapter)
                    onPlayStateChanged(this@TvPlayerAdapter)
                    onSubtitlesAvailable(this@TvPlayerAdapter)
                }
            }

            override fun onVideoPlayerPaused() = callback?.onPlayStateChanged(this@TvPlayerAdapter) ?: Unit
            override fun onVideoPlayerResumed() = callback?.onPlayStateChanged(this@TvPlayerAdapter) ?: Unit
            // Play state is reported before completion, so listeners see the stop first.
            override fun onVideoPlayerFinished() {
                callback?.onPlayStateChanged(this@TvPlayerAdapter)
                callback?.onPlayCompleted(this@TvPlayerAdapter)
            }

            // Errors go to the callback only; prepared stays as it was.
            override fun onVideoPlayerError(exception: Exception) = callback?.onError(exception) ?: Unit
            override fun onVideoPlayerProgress(currentTimecode: Long) = callback?.onCurrentPositionChanged(this@TvPlayerAdapter) ?: Unit
            override fun onVideoPlayerSeeked(newTimecode: Long) = callback?.onCurrentPositionChanged(this@TvPlayerAdapter) ?: Unit
            override fun onTracksLoaded() = Unit
            override fun onCastStateChanged(isCasting: Boolean) = Unit
            override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) = Unit
            override fun onFullscreenStateChanged(isFullscreen: Boolean) = Unit
        })
    }

    /**
     * Replaces any earlier callback; nothing here clears it.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Always false, as no ad service runs.
     */
    fun isDisplayingAd(): Boolean = false

    /**
     * Plays [ottVideoInfo] from its play state; [block] may change the playback info first.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null) {
        // block runs on the builder before build, so a caller can change the info for this one
        // playback.
        val info = ottVideoInfo.playbackInfoBuilder.apply { block?.invoke(this) }.build()
        // Resets prepared before the new load so the old video's duration is no longer reported;
        // it notifies only if the adapter was prepared.
        setUnprepared()
        playbackInfo = info
        // Metadata goes out before the player loads, while prepared is already false.
        callback?.onMetadataChanged(this)
        player.loadVideo(info)
    }

    fun stopPlayback() {
        // playbackInfo is kept after a stop, so the text tracks can still be read.
        player.removeVideoPlayer()
        setUnprepared()
    }

    private fun setUnprepared() {
        // The guard keeps a repeated call from notifying twice.
        if (prepared) {
            prepared = false
            callback?.onPreparedStateChanged(this)
            callback?.onPlayStateChanged(this)
        }
    }

    override fun isPrepared(): Boolean = prepared

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun isPlaying(): Boolean = player.isPlaying

    override fun seekTo(positionInMs: Long) = player.seekTo(positionInMs)

    /**
     * 0 until prepared, so the length of a previous or unloaded video is never shown.
     */
    override fun getDuration(): Long = if (prepared) player.duration.millis else 0

    override fun getCurrentPosition(): Long = player.currentPosition

    /**
     * Skips 10 s back but not before 0: at 4,000 ms it seeks to 0.
     */
    override fun rewind() = seekTo(maxOf(0, currentPosition - SKIP_MS))

    /**
     * Skips 10 s forward, capped at the duration: at 95,000 of 100,000 ms it seeks to 100,000.
     * Before prepared the duration is 0, so it seeks to 0.
     */
    override fun fastForward() = seekTo(minOf(duration, currentPosition + SKIP_MS))

    /**
     * Previous and next never move the player themselves; the callback picks the media.
     */
    override fun previous() {
        callback?.onGoToPreviousMediaPressed(this)
    }

    override fun next() {
        callback?.onGoToNextMediaPressed(this)
    }

    /**
     * Stops playback and resets prepared when the glue lets go of this adapter.
     */
    override fun onDetachedFromHost() {
        stopPlayback()
    }

    private companion object {
        const val SKIP_MS = 10_000L
    }
}
