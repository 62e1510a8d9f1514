/*
 * Keeps a player-view state live data in step with a player adapter and turns control presses into
 * player calls or outgoing actions. Player, ad and live-stream events arrive through the listener
 * objects and the live event handler. Each of these, and each public notify method, passes a
 * transform to updatePlayerViewState, which applies it to the current state and then hides the HUD
 * and continuous popup while picture-in-picture is on. Seeking, picture-in-picture, cast route
 * availability and the continuous popup info are held as shared fields that several handlers read.
 * The host receives outgoing actions through actionCallback and registers the media route callback
 * while cast routes should be tracked.
 */
package tv.vhx.video.player

import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouter
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.DateUtils
import tv.vhx.video.VideoErrorView

/**
 * Bridges a [PlayerAdapter] and the [PlayerView.State] live data: player events are turned
 * into view state updates, and control presses are forwarded to the player or exposed as [Action]s.
 */
class PlaybackControlGlue(
    val playerAdapter: PlayerAdapter,
    private val mutablePlayerViewState: MutableLiveData<PlayerView.State>,
    private val mediaInfoProvider: MediaInfoProvider
) {
    /**
     * Exposes which Action is being fired from the [PlaybackControlGlue]
     */
    sealed class Action {
        /**
         * CONTROLS ACTION COMMAND
         */
        class Subtitle(val selectedTextTrack: TextTrack?, val availableTextTracks: List<TextTrack>) : Action()

        /**
         * PLAYBACK ACTION COMMANDS
         */
        object StartPlayback : Action()
        /**
         * Carries the position in milliseconds to restart from: 0 when restarting after playback
         * ended, or the adapter's current position when retrying after a network, generic or
         * timeout error.
         */
        class RestartPlayback(val initialTimeCode: Long) : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object FullScreen : Action()

        /**
         * Sent when the ad listener reports a tap; an ad click pauses the player instead.
         */
        object AdTapped : Action()
    }

    /**
     * Supplies the playlist neighbours and the trailer flag that getAvailableActions and
     * onVideoPlayerFinished use to enable skip buttons, drop full screen and decide on
     * auto-advance.
     */
    interface MediaInfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
        val isTrailer: Boolean
    }

    // region Player Listener
    var actionCallback: ((Action) -> Unit)? = null

    val playerEventListener = object : VimeoVideoPlayerListener {
        override fun onLoadingVideo() {
            updatePlayerViewState(loadingVideoUpdate)
        }

        override fun onVideoLoaded() {
            updatePlayerViewState(videoLoadedUpdate(this@PlaybackControlGlue))
        }

        override fun onVideoPlayerStartedBuffering() {
            updatePlayerViewState(startedBufferingUpdate)
        }

        override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {
            updatePlayerViewState(finishedBufferingUpdate(
                glue = this@PlaybackControlGlue,
                bufferedPosition = bufferedPosition
            ))
        }

        override fun onVideoPlayerStarted() {
            updatePlayerViewState(videoStartedUpdate(this@PlaybackControlGlue))
        }

        override fun onVideoPlayerPaused() {
            updatePlayerViewState(pausedUpdate)
        }

        override fun onVideoPlayerResumed() {
            updatePlayerViewState(videoResumedUpdate(this@PlaybackControlGlue))
        }

        override fun onVideoPlayerFinished() {
            // Live streams never reach a finished state here; their end is handled by the live
            // event handler's Ended branch.
            if (playerAdapter.isLive) return

            // Auto-advance needs all four conditions: the config flag, popup info from
            // notifyPlaylistLoaded, a next item, and not being in picture-in-picture. Dismissing
            // the popup clears the info, so playback then ends on the finished state instead of
            // skipping.
            if (controlsConfig.continuousPopupEnabled && continuousPopupInfo != null && mediaInfoProvider.hasNextMedia() && !isInPictureInPictureMode) {
                controlsListener.onSkipNextPressed()
            } else {
                updatePlayerViewState(finishedUpdate)
            }
        }

        override fun onVideoPlayerError(exception: Exception) {
            updatePlayerViewState(videoErrorUpdate(exception, this@PlaybackControlGlue))
        }

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            // While the user drags the seek bar, progress ticks are dropped so they do not
            // overwrite the position being scrubbed.
            if (isSeeking) return

            updatePlayerViewState(videoProgressUpdate(
                glue = this@PlaybackControlGlue,
                currentTimecode = currentTimecode
            ))
        }

        override fun onVideoPlayerSeeked(newTimecode: Long) {
            updatePlayerViewState(videoSeekedUpdate(
                newTimecode = newTimecode,
                glue = this@PlaybackControlGlue
            ))
        }

        override fun onCastStateChanged(isCasting: Boolean) {
            updatePlayerViewState(castStateUpdate(
                isCasting = isCasting,
                glue = this@PlaybackControlGlue
            ))
        }

        override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) {
            updatePlayerViewState(subtitleTrackUpdate(
                glue = this@PlaybackControlGlue,
                currentSubtitleTrackId = currentSubtitleTrackId
            ))
        }

        override fun onTracksLoaded() {
            updatePlayerViewState(tracksLoadedUpdate(
                glue = this@PlaybackControlGlue
            ))
        }

        override fun onFullscreenStateChanged(isFullscreen: Boolean) {
            /** no-op */
        }
    }

    val playerAdEventListener = object : VimeoVideoPlayerAdListener {
        override fun onVideoPlayerAdStarted() {
            updatePlayerViewState(adStartedUpdate(this@PlaybackControlGlue))
        }

        override fun onVideoPlayerAdFinished() {
            updatePlayerViewState(adFinishedUpdate(this@PlaybackControlGlue))
        }

        override fun onVideoPlayerAdSkipped() {
            /** no-op */
        }

        override fun onVideoPlayerAdTapped() {
            actionCallback?.invoke(Action.AdTapped)
        }

        override fun onVideoPlayerAdClicked() {
            playerAdapter.pause()
        }

        override fun onVideoPlayerAdError(exception: Exception) {
            /** no-op */
        }
    }

    /**
     * Maps every live stream event to a view state transform; only Ended also acts on the player.
     */
    private val liveEventHandler: (OttLiveStreamManager.LiveEvent) -> Unit = { event ->
        when (event) {
            is OttLiveStreamManager.LiveEvent.Ready -> {
                updatePlayerViewState(readyUpdate(event))
            }
            is OttLiveStreamManager.LiveEvent.Disconnected -> {
                updatePlayerViewState(disconnectedUpdate(
                    glue = this@PlaybackControlGlue,
                    event = event
                ))
            }
            is OttLiveStreamManager.LiveEvent.NotStarted -> {
                updatePlayerViewState(notStartedUpdate(
                    glue = this@PlaybackControlGlue,
                    event = event
                ))
            }
            is OttLiveStreamManager.LiveEvent.Ended -> {
                // The player is removed before the ended state is published.
                playerAdapter.removeVideoPlayer()
                updatePlayerViewState(endedUpdate(
                    glue = this@PlaybackControlGlue,
                    event = event
                ))
            }
            is OttLiveStreamManager.LiveEvent.NoFileFound -> {
                updatePlayerViewState(noFileFoundUpdate(event))
            }
            is OttLiveStreamManager.LiveEvent.PlaybackError -> {
                when (event.liveStatus) {
                    // Errors during a started or disconnected stream get one update; errors in any
                    // other live status take the fallback update.
                    LiveStatus.STARTED, LiveStatus.DISCONNECTED -> updatePlayerViewState(playbackErrorUpdate(event))
                    else -> updatePlayerViewState(playbackErrorFallbackUpdate(event))
                }
            }
        }
    }
    // endregion

    // region Control Listener
    val controlsListener = ControlsListener()

    inner class ControlsListener : PlayerControlsListener {
        override fun onPlayPausePressed() {
            // A null state matches no branch, so the press is ignored until a state exists.
            when (mutablePlayerViewState.value?.playbackState) {
                PlayerView.PlaybackState.PLAYING -> {
                    pause()
                }
                PlayerView.PlaybackState.PAUSED -> {
                    play()
                }
                PlayerView.PlaybackState.ENDED, PlayerView.PlaybackState.READY -> {
                    // The state is read again before updatePlayerViewState replaces it, because
                    // the choice between start and restart depends on the pre-press value: READY
                    // starts, ENDED restarts from 0.
                    val playbackState = mutablePlayerViewState.value?.playbackState
                    updatePlayerViewState(playPausePressedUpdate)

                    if (playbackState == PlayerView.PlaybackState.READY) {
                        actionCallback?.invoke(Action.StartPlayback)
                    } else {
                        actionCallback?.invoke(Action.RestartPlayback(initialTimeCode = 0L))
                    }
                }
                else -> {
                    /** no-op */
                }
            }
        }

        override fun onForwardPressed() {
            playerAdapter.forward()
        }

        override fun onBackwardPressed() {
            playerAdapter.rewind()
        }

        override fun onSkipNextPressed() {
            onChangingVideo()
            actionCallback?.invoke(Action.SkipNext)
        }

        override fun onSkipPreviousPressed() {
            // Uses a 10 000 ms threshold, matching the 10 second rule in getAvailableActions: at
            // 12 000 ms the current video seeks to 0; at 4 000 ms the player is torn down and
            // SkipPrevious is sent.
            if (playerAdapter.currentPosition >= 10_000L) {
                playerAdapter.seekTo(0L)
            } else {
                onChangingVideo()
                actionCallback?.invoke(Action.SkipPrevious)
            }
        }

        override fun onContinuousPopupPressed() {
            // Tapping the popup behaves exactly like skipping next, including tearing down the
            // current player.
            onSkipNextPressed()
        }

        override fun onContinuousPopupDismissPressed() {
            // Clearing the info also stops onVideoPlayerFinished from auto-advancing.
            continuousPopupInfo = null
            updatePlayerViewState(continuousPopupDismissedUpdate)
        }

        override fun onSubtitlePressed() {
            val action = Action.Subtitle(
                selectedTextTrack = playerAdapter.selectedTextTrack,
                availableTextTracks = playerAdapter.textTracks
            )
            actionCallback?.invoke(action)
        }

        override fun onFullScreenPressed() {
            actionCallback?.invoke(Action.FullScreen)
        }

        override fun onSeeking(progress: Int) {
            // Set before the update so progress events are suppressed from the first seek callback
            // on.
            isSeeking = true
            updatePlayerViewState(seekingUpdate(
                progress = progress,
                glue = this@PlaybackControlGlue
            ))
        }

        override fun onFinishSeeking(progress: Int) {
            // Cleared before the seek so progress events resume right away.
            isSeeking = false
            // The seek bar progress is in seconds; 95 becomes 95 000 ms.
            val newTimeCode = progress * MILLIS
            playerAdapter.seekTo(newTimeCode)

            // Also refreshes the popup's remaining seconds as a side effect, for the new position.
            val isContinuousPopupVisible = isContinuousPopupVisible(newTimeCode)
            updatePlayerViewState(finishSeekingUpdate(
                newTimeCode = newTimeCode,
                glue = this@PlaybackControlGlue,
                isContinuousPopupVisible = isContinuousPopupVisible
            ))
        }

        override fun onErrorButtonPressed(errorType: VideoErrorView.ErrorType) {
            // Playback is stopped only if the adapter reports it is playing.
            playerAdapter.takeIf { it.isPlaying }?.stopPlayback()
            updatePlayerViewState(errorButtonPressedUpdate)

            when (errorType) {
                VideoErrorView.ErrorType.CAST -> {
                    // Cast errors are handled by ending the cast session rather than retrying.
                    VHXApplication.castManager?.disconnect()
                }
                VideoErrorView.ErrorType.NETWORK, VideoErrorView.ErrorType.GENERIC, VideoErrorView.ErrorType.TIMEOUT -> {
                    // Retryable errors restart from where playback stopped, not from the start.
                    actionCallback?.invoke(Action.RestartPlayback(initialTimeCode = playerAdapter.currentPosition))
                }
                else -> {
                    /** no-op */
                }
            }
        }
    }
    // endregion

    // region Properties
    var controlsConfig = VimeoPlayerControlsConfig(
        continuousPopupEnabled = VHXApplication.preferences.isLoggedIn && VHXApplication.preferences.continuousPlayback
    )

    // region Time
    private val timeFormat = StringBuilder()
    /**
     * Formats into the shared timeFormat builder, which stringForTime empties before each use.
     */
    private val timeFormatter = Formatter(timeFormat, Locale.getDefault())
    /**
     * Whole seconds, truncated: a position of 61 500 ms gives a 61 second duration.
     */
    internal val currentTimeDuration: Duration
        get() = Duration(playerAdapter.currentPosition / MILLIS)
    // endregion

    var isSeeking = false
        /**
         * Only the controls listener changes this, through onSeeking and onFinishSeeking.
         */
        private set

    /**
     * Continuous Popup
     */
    var continuousPopupInfo: ContinuousPopupInfo? = null

    /**
     * Hides the ChromeCast action in getAvailableActions until a route is reported.
     */
    private var isThereRouteAvailable: Boolean = false
    /**
     * Null when there is no cast manager, which makes adding and removing the route callback do
     * nothing.
     */
    private val mediaRouteCallback: MediaRouterCallback? = VHXApplication.castManager?.let {
        MediaRouterCallback(it)
    }

    var isInPictureInPictureMode: Boolean = false
        /**
         * Set only through notifyPictureInPictureModeChanged.
         */
        private set

    init {
        // Derives the first state from the adapter, so a glue created over an already playing or
        // paused player shows that state.
        val state = when {
            playerAdapter.isPlaying -> PlayerView.PlaybackState.PLAYING
            playerAdapter.isPaused -> PlayerView.PlaybackState.PAUSED
            else -> PlayerView.PlaybackState.IDLE
        }
        updatePlayerViewState(initialStateUpdate(state))
        // Installed after the initial state so live events always have a state to transform.
        playerAdapter.setLiveEventHandler(liveEventHandler)
    }
    // endregion

    // region Public Methods
    /**
     * Registers the media route callback so the availability of cast routes is tracked.
     *
     * @param flag Possible values:
     * - 0 (default)
     * - MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
     * - MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
     * - MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS
     */
    fun addMediaRouteCallback(flag: Int = 0) {
        // Nothing is registered when no cast manager exists.
        VHXApplication.castManager?.let { castManager ->
            mediaRouteCallback?.let {
                MediaRouter.getInstance(VHXApplication.context).apply {
                    // The flag is seeded with current availability so it is correct before any
                    // route event arrives.
                    notifyMediaRouteChange(castManager.hasAvailableDevices())
                    addCallback(castManager.mediaRouteSelector, it, flag)
                }
            }
        }
    }

    /**
     * Should be paired with addMediaRouteCallback so the callback does not stay registered.
     */
    fun removeMediaRouteCallback() {
        mediaRouteCallback?.let {
            MediaRouter.getInstance(VHXApplication.context).removeCallback(it)
        }
    }

    fun notifyMediaRouteChange(isThereRouteAvailable: Boolean) {
        // Only stored; the view state is not refreshed until the next update that calls
        // getAvailableActions.
        this.isThereRouteAvailable = isThereRouteAvailable
    }

    fun pause() {
        playerAdapter.pause()
    }

    fun play() {
        playerAdapter.play()
    }

    fun startPlayback(video: OttVideo) {
        playerAdapter.startPlayback(video)
    }

    fun notifyMetadataLoaded(video: OttVideo) {
        // Analytics data is set before any labels are built.
        playerAdapter.setupAnalyticsData(video)

        val scheduledAt = video.scheduledAt
        // Without a schedule date the plain scheduled text is used; with a date the date goes on a
        // second line below the text.
        val scheduledText = if (scheduledAt == null) {
            VHXApplication.context.getString(R.string.video_player_live_event_scheduled_no_date_text)
        } else {
            "${VHXApplication.context.getString(R.string.video_player_live_event_scheduled_text)}\n${DateUtils.getFormattedDateTime(scheduledAt, true)}"
        }
        val endedText = VHXApplication.context.getString(R.string.video_player_live_event_ended_text)

        // The config is replaced before the metadata update is emitted.
        controlsConfig = controlsConfig.copy(
            scheduledText = scheduledText,
            endedText = endedText
        )

        updatePlayerViewState(metadataLoadedUpdate(
            video = video,
            glue = this
        ))
    }

    fun notifyPlaylistLoaded(nextVideo: OttVideo) {
        // Stored for later; isContinuousPopupVisible fills in the remaining seconds.
        continuousPopupInfo = ContinuousPopupInfo(nextVideo)

        updatePlayerViewState { currentState ->
            val playPauseStates = listOf(PlayerView.PlaybackState.PLAYING, PlayerView.PlaybackState.PAUSED)
            // Actions are recomputed only while playing or paused, so the next-video skip becomes
            // available; other states keep their action set.
            if (currentState.playbackState in playPauseStates) {
                currentState.copy(availableActions = getAvailableActions())
            } else {
                currentState
            }
        }
    }

    fun notifyPlaybackInfoLoaded(playbackInfo: PlaybackInfo?, autoPlay: Boolean) {
        playbackInfo?.also {
            // Returns without any update when the same info arrives again while the state is
            // already READY.
            if (it != playerAdapter.playbackInfo || mutablePlayerViewState.value?.playbackState != PlayerView.PlaybackState.READY) {
                playerAdapter.playbackInfo = it
            } else {
                return
            }
        }

        updatePlayerViewState { currentState ->
            val isNotCastingPlaying = !(playerAdapter.isCasting && (playerAdapter.isPlaying || playerAdapter.isPaused))
            // While casting, the full action set is shown; otherwise autoPlay shows no controls,
            // since playback starts on its own, and manual start shows only an enabled play
            // button.
            val availableActions = when {
                !isNotCastingPlaying -> getAvailableActions()
                autoPlay -> emptyMap()
                else -> mapOf(PlayerAdapter.Action.PlayPause to true)
            }
            // Outside a playing cast the view is reset to READY with no time label; during a cast
            // the time and duration come from the adapter.
            val playbackState = if (isNotCastingPlaying) PlayerView.PlaybackState.READY else currentState.playbackState
            val currentTime = if (isNotCastingPlaying) currentState.currentTime else currentTimeDuration
            val videoDuration = if (isNotCastingPlaying) currentState.videoDuration else playerAdapter.duration
            val timeLabel = if (isNotCastingPlaying) "" else getTimeLabel()

            currentState.copy(
                isCasting = !isNotCastingPlaying,
                playbackState = playbackState,
                availableActions = availableActions,
                isSeekEnabled = !isNotCastingPlaying && playerAdapter.isSeekEnabled,
                videoDuration = videoDuration,
                currentTime = currentTime,
                timeLabel = timeLabel
            )
        }
    }

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // The flag is set first because updatePlayerViewState reads it to hide the HUD and popup.
        this.isInPictureInPictureMode = isInPictureInPictureMode
        updatePlayerViewState(pictureInPictureModeChangedUpdate)
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        playerAdapter.notifyFullscreenStateChanged(isFullscreen)
        updatePlayerViewState(fullscreenStateChangedUpdate(isFullscreen = isFullscreen))
    }

    fun onChangingVideo() {
        // Cast playback and the local player are both released before the view switches to its
        // changing state.
        playerAdapter.stopCastAndResetCastPlaybackInfo()
        playerAdapter.removeVideoPlayer()
        updatePlayerViewState(changingVideoUpdate)
    }

    /**
     * Empty without playback info or during an ad. Live streams show only the current position and
     * ignore the position argument; other streams show position and duration, e.g. 75 000 ms of a
     * five-minute video whose hours are 0 gives "01:15 / 05:00".
     */
    internal fun getTimeLabel(position: Long = playerAdapter.currentPosition) = if (playerAdapter.playbackInfo == null || playerAdapter.isDisplayingAd) {
        ""
    } else {
        if (playerAdapter.isLive) {
            stringForTime(playerAdapter.currentPosition)
        } else {
            "${stringForTime(position)}$timeSeparator${stringForTime(playerAdapter.duration.millis)}"
        }
    }

    /**
     * @return each available [PlayerAdapter.Action] mapped to whether it is enabled
     */
    internal fun getAvailableActions(): Map<PlayerAdapter.Action, Boolean> {
        // With no state or time, 0 is used, which disables Rewind and leaves SkipPrevious
        // depending on a previous item.
        val currentTime = mutablePlayerViewState.value?.currentTime?.seconds ?: 0L

        // The adapter's actions lose FullScreen for trailers and ChromeCast when no route is
        // available, then each remaining action maps to whether it is enabled.
        return playerAdapter.getAvailableActions()
            .updateIfTrailer(isTrailer = mediaInfoProvider.isTrailer)
            .filter { action -> isThereRouteAvailable || action != PlayerAdapter.Action.ChromeCast }
            .associateWith { action ->
                when (action) {
                    PlayerAdapter.Action.Rewind -> currentTime > 0
                    PlayerAdapter.Action.Subtitles -> playerAdapter.textTracks.isNotEmpty()
                    // Enabled after 10 seconds even without a previous item, since
                    // onSkipPreviousPressed then restarts the current video.
                    PlayerAdapter.Action.SkipPrevious -> mediaInfoProvider.hasPreviousMedia() || currentTime >= 10
                    PlayerAdapter.Action.SkipNext -> mediaInfoProvider.hasNextMedia()
                    else -> true
                }
            }
    }
    // endregion

    // region Show/Hide Controls
    fun showControls() {
        updatePlayerViewState(showControlsUpdate)
    }

    fun hideControls() {
        updatePlayerViewState(hideControlsUpdate)
    }
    // endregion

    private fun Set<PlayerAdapter.Action>.updateIfTrailer(isTrailer: Boolean): Set<PlayerAdapter.Action> {
        return when {
            // Trailers keep every action except full screen.
            isTrailer -> this
                .minus(PlayerAdapter.Action.FullScreen)
            else -> this
        }
    }

    private fun stringForTime(timeLong: Long): String {
        // Negative positions are shown as zero.
        val timeMs = timeLong.coerceAtLeast(0)
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(timeMs).toInt()
        val seconds = totalSeconds % 60
        // Minutes wrap at 60 but hours do not: 3 725 000 ms gives 3725 s, so 1 hour, 2 minutes, 5
        // seconds, "01:02:05".
        val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds.toLong()).toInt() % 60
        val hours = TimeUnit.SECONDS.toHours(totalSeconds.toLong()).toInt()
        // The hours field is also shown when the video's duration has hours, so position and
        // duration labels have the same width.
        val showHours = hours > 0 || playerAdapter.duration.hours > 0
        // The formatter appends to the shared builder, so it is emptied first or each label would
        // contain the previous ones.
        timeFormat.setLength(0)
        return if (showHours) {
            timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            timeFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private fun updatePlayerViewState(stateTransform: (PlayerView.State) -> PlayerView.State) {
        // When the live data holds null, the transform is not applied and the value stays null.
        this.mutablePlayerViewState.value = mutablePlayerViewState.value?.let { oldState ->
            val newState = stateTransform(oldState)
            // Every update passes through here, so no transform can show the HUD or popup in
            // picture-in-picture mode.
            newState.copy(
                showHUD = newState.showHUD && !isInPictureInPictureMode,
                continuousPopupInfo = if (isInPictureInPictureMode) null else newState.continuousPopupInfo
            )
        }
    }

    internal fun isContinuousPopupVisible(currentTimecode: Long): Boolean {
        // Milliseconds; the popup is never shown while this is 0, during live, ads or casting, or
        // before the start.
        val videoDuration = playerAdapter.duration.millis
        return when {
            controlsConfig.continuousPopupEnabled &&
                continuousPopupInfo != null &&
                videoDuration > 0 &&
                currentTimecode > 0 &&
                !playerAdapter.isLive &&
                !playerAdapter.isDisplayingAd &&
                !playerAdapter.isCasting -> {
                    // Besides answering, this stores the remaining whole seconds in
                    // continuousPopupInfo. For a 600 000 ms video at 590 500 ms, 9 500 ms remain,
                    // truncated to 9, and the popup shows if the configured interval is at least
                    // 9.
                    val timeRemaining = videoDuration - currentTimecode
                    val secondsRemaining = timeRemaining / MILLIS
                    continuousPopupInfo = continuousPopupInfo?.copy(
                        remainingSeconds = secondsRemaining.toInt()
                    )
                    secondsRemaining <= controlsConfig.showContinuousPopupRemainingInterval
                }
            else -> false
        }
    }

    // region Player Listener setup
    /**
     * Hands the [container] that hosts the player view to the [playerAdapter]
     */
    fun setupPlayerView(container: FrameLayout) {
        playerAdapter.setupPlayerView(container)
    }

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        playerAdapter.setUpMediaRouteButton(mediaRouteButton)
    }

    fun onTextTrackSelected(textTrack: TextTrack?) {
        playerAdapter.selectTextTrack(textTrack)
    }
    // endregion

    companion object {
        /**
         * Milliseconds per second, used for converting between seek progress, positions and
         * durations.
         */
        private const val MILLIS = 1000L
        private val timeSeparator: String by lazy { " / " }
    }

    /**
     * Ignores which route changed and asks the cast manager again whether any device is available.
     */
    private inner class MediaRouterCallback(
        val castManager: CastManager
    ) : MediaRouter.Callback() {

        override fun onRouteAdded(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())

            super.onRouteAdded(router, route)
        }

        override fun onRouteChanged(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())

            super.onRouteChanged(router, route)
        }

        override fun onRouteRemoved(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())

            super.onRouteRemoved(router, route)
        }
    }
}
