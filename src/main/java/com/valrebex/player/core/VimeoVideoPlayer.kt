package com.valrebex.player.core

import android.content.Context
import android.widget.FrameLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.Duration
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Plays one video at a time, locally or, while a Cast session is connected, on the receiver through
 * the [CastManager]. Commands and events are on the main thread. [container] is the view a video
 * renderer draws into; the renderer stand-in of this build draws nothing.
 */
class VimeoVideoPlayer(context: Context, private var container: FrameLayout) {

    /**
     * Insertion-ordered and without duplicates: a listener added twice is told once, in the order
     * it was first added.
     */
    private val listeners = LinkedHashSet<VimeoVideoPlayerListener>()
    /** Told of ads; this build plays none. */
    private val adListeners = LinkedHashSet<VimeoVideoPlayerAdListener>()
    /**
     * Only one analytics listener is kept; setting another replaces it.
     */
    private var analyticsListener: VimeoAnalyticsListener? = null
    private var castManager: CastManager? = null
    private var playbackInfo: PlaybackInfo? = null
    private var loading: Disposable? = null
    private var textTrackLoading: Disposable? = null
    private var shouldLoop = false
    /** Set by the manager of the live stream played, to which a live stream's errors go too. */
    internal var liveStreamManager: OttLiveStreamManager? = null

    private val renderer: VideoRenderer = VideoRenderer(object : VideoRenderer.Listener {
        override fun onRendererProgress(positionMs: Long) {
            notifyListeners { onVideoPlayerProgress(positionMs) }
        }

        override fun onRendererFinished() {
            // A loop restarts locally without telling the listeners or analytics that the video
            // finished.
            if (shouldLoop) {
                renderer.seekTo(0)
                renderer.play()
                return
            }
            notifyListeners { onVideoPlayerFinished() }
            track("finish")
        }
    })

    /**
     * A manager that is set but not connected is passed over, so commands and state fall back to
     * the local renderer.
     */
    private val connectedCastManager: CastManager?
        get() = castManager?.takeIf { it.isConnected() }

    /** In milliseconds. */
    val currentPosition: Long
        get() = connectedCastManager?.currentPosition ?: renderer.positionMs

    val isPlaying: Boolean
        get() = connectedCastManager?.isPlayingCache ?: renderer.isPlaying

    /** Loaded and stopped before the end. */
    val isPaused: Boolean
        get() = connectedCastManager?.isPausedCache
            ?: (!renderer.isPlaying && renderer.durationMs > 0 && renderer.positionMs < renderer.durationMs)

    val isCasting: Boolean
        get() = connectedCastManager != null

    /** The subtitles shown, of the video's text tracks; null for none. */
    var selectedTextTrack: TextTrack? = null
        private set

    /**
     * The receiver's duration while casting; locally the renderer's milliseconds cut to whole
     * seconds, e.g. 90500 ms is 90 s.
     */
    val duration: Duration
        get() = connectedCastManager?.getVideoDuration()
            ?: Duration.fromSeconds(TimeUnit.MILLISECONDS.toSeconds(renderer.durationMs))

    fun setVimeoAnalyticsListener(listener: VimeoAnalyticsListener) {
        analyticsListener = listener
    }

    fun setCastManager(castManager: CastManager?) {
        this.castManager = castManager
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.add(listener)
    }

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Plays the video from its initial time. The stream is looked up and prepared on io; a failure
     * reaches the listeners as onVideoPlayerError.
     */
    fun loadVideo(playbackInfo: PlaybackInfo) {
        // Dropping the previous video first disposes its pending load, so a late result cannot
        // start the old stream.
        removeVideoPlayer()
        this.playbackInfo = playbackInfo
        // A new video starts without subtitles, and the listeners are not told of the reset.
        selectedTextTrack = null
        // While casting, the receiver loads the video, nothing is prepared locally and
        // onLoadingVideo is not raised.
        connectedCastManager?.let {
            it.loadVideo(playbackInfo)
            return
        }

        notifyListeners { onLoadingVideo() }
        // Runs on io because reading the stream blocks on the OTT API; the stream is looked up
        // only when there is no offline file.
        loading = Single.fromCallable {
            val url = playbackInfo.offlineFilePath
                ?: checkNotNull(playbackInfo.streamProvider.stream.url) { "No stream url for video ${playbackInfo.videoId}" }
            renderer.prepare(url)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ durationMs ->
                notifyListeners { onVideoLoaded() }
                // onTracksLoaded is raised only for videos that have text tracks.
                if (playbackInfo.textTracks.isNotEmpty()) notifyListeners { onTracksLoaded() }
                track("load")
                renderer.start(durationMs, playbackInfo.initialTime)
                notifyListeners { onVideoPlayerStarted() }
                track("play")
            }, { error ->
                val exception = error as? Exception ?: RuntimeException(error)
                notifyListeners { onVideoPlayerError(exception) }
                // Only a live video's errors go to the live stream manager, which tells a missing
                // file from other failures.
                if (playbackInfo.isLive) liveStreamManager?.onPlaybackError(exception)
            })
    }

    fun play() {
        connectedCastManager?.let {
            it.play()
            return
        }
        // Listeners and analytics hear of it only when renderer.play() returns true.
        if (renderer.play()) {
            notifyListeners { onVideoPlayerResumed() }
            track("play")
        }
    }

    fun pause() {
        connectedCastManager?.let {
            it.pause()
            return
        }
        // Listeners and analytics hear of it only when renderer.pause() returns true.
        if (renderer.pause()) {
            notifyListeners { onVideoPlayerPaused() }
            track("pause")
        }
    }

    /** [ms] is the new position in milliseconds. */
    fun seekTo(ms: Long) {
        connectedCastManager?.let {
            it.seekTo(ms)
            return
        }
        // While the renderer has no duration, a seek is ignored and raises no event.
        if (renderer.durationMs == 0L) return
        renderer.seekTo(ms)
        // Listeners get the renderer's position after the seek, not ms as asked.
        notifyListeners { onVideoPlayerSeeked(renderer.positionMs) }
        track("seek")
    }

    fun addVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) {
        adListeners.add(listener)
    }

    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) {
        adListeners.remove(listener)
    }

    /** Whether the video fills its view, cropped, rather than fitting in it whole. */
    var isScaledToFill = false
        private set

    fun toggleScaleType() {
        isScaledToFill = !isScaledToFill
    }

    /** Moves the video into [container], the view shown to the user. */
    fun setupPlayerView(container: FrameLayout) {
        this.container = container
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        notifyListeners { onFullscreenStateChanged(isFullscreen) }
    }

    /** Locally the track's file is fetched on io; a failure reaches the listeners as onVideoPlayerError. */
    fun selectTextTrack(textTrack: TextTrack?) {
        selectedTextTrack = textTrack
        // Listeners are told of the change even while casting, when no file is fetched.
        connectedCastManager?.setSelectedTextTrackId(textTrack?.id)
        notifyListeners { onSubtitleTrackChanged(textTrack?.id) }
        // A fetch still running for the previous track is cancelled, so it cannot report an error
        // for a track no longer selected.
        textTrackLoading?.dispose()
        // Nothing is fetched while casting or when subtitles are turned off; textTrackLoading is
        // then null.
        textTrackLoading = textTrack?.takeIf { connectedCastManager == null }?.let { track ->
            Completable.fromAction { renderer.loadTextTrack(track.remoteUrl) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { error ->
                    notifyListeners { onVideoPlayerError(IOException("Could not load text track ${track.label}: ${error.message}", error)) }
                })
        }
    }

    fun setShouldLoop(shouldLoop: Boolean) {
        this.shouldLoop = shouldLoop
        // Passed to the cast manager whether or not it is connected.
        castManager?.setShouldLoop(shouldLoop)
    }

    /** Stops local playback and drops the video; a Cast session is left playing. */
    fun removeVideoPlayer() {
        // Disposing the load keeps a stream that finishes later from reaching the released
        // renderer.
        loading?.dispose()
        loading = null
        textTrackLoading?.dispose()
        renderer.release()
        // With no video, track() sends nothing.
        playbackInfo = null
    }

    private fun notifyListeners(event: VimeoVideoPlayerListener.() -> Unit) {
        // A copy is walked, so a listener may add or remove listeners while it is being told.
        listeners.toList().forEach(event)
    }

    private fun track(action: String) {
        // No analytics event is sent without a video.
        val info = playbackInfo ?: return
        val map = mutableMapOf<String, Any>(
            "hit_type" to "video",
            "action" to action,
            "video_id" to info.videoId,
            "current_time" to TimeUnit.MILLISECONDS.toSeconds(currentPosition),
            "created_at" to TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        )
        // The title key is left out rather than sent as null.
        info.videoTitle?.let { map["video_title"] = it }
        analyticsListener?.onEventDeliverySuccess(map)
    }
}
