/*
 * Holds the State transforms that the player view's state goes through, each a pure function from
 * the old State to the new one. The factories capture the glue, and the lambdas read the adapter
 * and the glue only when applied, not when created. withPlayback refreshes the time, duration,
 * label, actions and seek and cast flags from the glue. withPopup sets or clears the up-next
 * popup. Error updates turn off the spinner and pick an ErrorType with a message resolved from the
 * application context.
 */
package tv.vhx.video.player

import com.valrebex.player.ott.live.OttLiveStreamManager.LiveEvent
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttVideo
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.video.VideoErrorView
import tv.vhx.video.VideoErrorView.ErrorType
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.player.PlayerView.State

// The updates of the player view's state that PlaybackControlGlue publishes, each a transform of
// the current state. Times are in milliseconds unless they are Durations.

private typealias Update = (State) -> State

/**
 * Resolves the message string each time an update is applied.
 */
private fun error(type: ErrorType, messageRes: Int) = VideoErrorView.Error(type, VHXApplication.context.getString(messageRes))

/** The timing and actions of the playback as the glue reads them now. */
private fun State.withPlayback(glue: PlaybackControlGlue, position: Long = glue.playerAdapter.currentPosition) = copy(
    currentTime = Duration(position / 1000),
    videoDuration = glue.playerAdapter.duration,
    timeLabel = glue.getTimeLabel(position),
    availableActions = glue.getAvailableActions(),
    isSeekEnabled = glue.playerAdapter.isSeekEnabled,
    isCasting = glue.playerAdapter.isCasting
)

/**
 * Takes the glue's popup info only when the flag is set; otherwise the popup is cleared.
 */
private fun State.withPopup(glue: PlaybackControlGlue, isContinuousPopupVisible: Boolean) =
    copy(continuousPopupInfo = if (isContinuousPopupVisible) glue.continuousPopupInfo else null)

/**
 * Shows the spinner and clears any error; a new load starts with a blank error view.
 */
val loadingVideoUpdate: Update = { it.copy(isLoading = true, error = null) }
/**
 * Unlike loading, buffering leaves any current error in place.
 */
val startedBufferingUpdate: Update = { it.copy(isLoading = true) }
val pausedUpdate: Update = { it.copy(playbackState = PlaybackState.PAUSED, showHUD = true) }
/**
 * Ending clears the up-next popup and the spinner and brings the HUD back.
 */
val finishedUpdate: Update = { it.copy(playbackState = PlaybackState.ENDED, showHUD = true, continuousPopupInfo = null, isLoading = false) }
val playPausePressedUpdate: Update = { it.copy(isLoading = true, error = null) }
val continuousPopupDismissedUpdate: Update = { it.copy(continuousPopupInfo = null) }
val errorButtonPressedUpdate: Update = { it.copy(error = null) }
/** The glue itself hides the HUD and the popup in picture-in-picture. */
val pictureInPictureModeChangedUpdate: Update = { it }
/**
 * Builds a fresh State, so title, times, actions, error and popup all return to their defaults;
 * only fullscreen and HUD visibility carry over.
 */
val changingVideoUpdate: Update = {
    State(playbackState = PlaybackState.IDLE, isLoading = true, isFullscreen = it.isFullscreen, showHUD = it.showHUD)
}
val showControlsUpdate: Update = { it.copy(showHUD = true) }
val hideControlsUpdate: Update = { it.copy(showHUD = false) }

fun initialStateUpdate(playbackState: PlaybackState): Update = { it.copy(playbackState = playbackState) }

fun videoLoadedUpdate(glue: PlaybackControlGlue): Update = { it.withPlayback(glue) }

/**
 * Milliseconds become whole seconds by truncation: 12_750 buffered gives 12 s.
 */
fun finishedBufferingUpdate(glue: PlaybackControlGlue, bufferedPosition: Long): Update = {
    it.withPlayback(glue).copy(isLoading = false, bufferedTime = Duration(bufferedPosition / 1000))
}

/**
 * Starting clears any error; resuming below leaves it in place.
 */
fun videoStartedUpdate(glue: PlaybackControlGlue): Update = {
    it.withPlayback(glue).copy(playbackState = PlaybackState.PLAYING, isLoading = false, error = null)
}

fun videoResumedUpdate(glue: PlaybackControlGlue): Update = {
    it.withPlayback(glue).copy(playbackState = PlaybackState.PLAYING, isLoading = false)
}

/**
 * The glue decides from this same timecode whether the up-next popup shows.
 */
fun videoProgressUpdate(glue: PlaybackControlGlue, currentTimecode: Long): Update = {
    it.withPlayback(glue, currentTimecode).withPopup(glue, glue.isContinuousPopupVisible(currentTimecode))
}

fun videoSeekedUpdate(newTimecode: Long, glue: PlaybackControlGlue): Update = {
    it.withPlayback(glue, newTimecode).withPopup(glue, glue.isContinuousPopupVisible(newTimecode))
}

/**
 * The seek bar reports seconds and the label takes milliseconds: progress 42 gives currentTime 42
 * s and the label for 42_000. The player's own position is left untouched while dragging.
 */
fun seekingUpdate(progress: Int, glue: PlaybackControlGlue): Update = {
    it.copy(currentTime = Duration(progress.toLong()), timeLabel = glue.getTimeLabel(progress * 1000L))
}

/**
 * Here the caller passes the popup visibility in, rather than the glue computing it from the
 * timecode.
 */
fun finishSeekingUpdate(newTimeCode: Long, glue: PlaybackControlGlue, isContinuousPopupVisible: Boolean): Update = {
    it.withPlayback(glue, newTimeCode).withPopup(glue, isContinuousPopupVisible)
}

/**
 * withPlayback sets isCasting from the adapter, and the argument then replaces it.
 */
fun castStateUpdate(isCasting: Boolean, glue: PlaybackControlGlue): Update = { it.withPlayback(glue).copy(isCasting = isCasting) }
/**
 * Refreshes only the actions, so the Subtitles entry follows the current tracks.
 */
fun subtitleTrackUpdate(glue: PlaybackControlGlue, currentSubtitleTrackId: String?): Update = { it.copy(availableActions = glue.getAvailableActions()) }
fun tracksLoadedUpdate(glue: PlaybackControlGlue): Update = { it.copy(availableActions = glue.getAvailableActions()) }
/**
 * Ad start and end only refresh timing and actions.
 */
fun adStartedUpdate(glue: PlaybackControlGlue): Update = { it.withPlayback(glue) }
fun adFinishedUpdate(glue: PlaybackControlGlue): Update = { it.withPlayback(glue) }
fun metadataLoadedUpdate(video: OttVideo, glue: PlaybackControlGlue): Update = { it.copy(title = video.title) }
fun fullscreenStateChangedUpdate(isFullscreen: Boolean): Update = { it.copy(isFullscreen = isFullscreen) }

/** A live stream's failure is told by its live event instead. */
fun videoErrorUpdate(exception: Exception, glue: PlaybackControlGlue): Update = { state ->
    val type = when {
        // Order matters. Casting wins over every exception type, and the timeout checks run before
        // IOException because SocketTimeoutException is an IOException and would otherwise be
        // classed as NETWORK.
        glue.playerAdapter.isCasting -> ErrorType.CAST
        exception is SocketTimeoutException || exception is TimeoutException -> ErrorType.TIMEOUT
        // Looks at the direct cause only, one level deep.
        exception is IOException || exception.cause is IOException -> ErrorType.NETWORK
        else -> ErrorType.GENERIC
    }
    val message = when (type) {
        // Each type has its own message; GENERIC and any other type get the generic text.
        ErrorType.CAST -> R.string.video_player_error_cast_text
        ErrorType.TIMEOUT -> R.string.video_player_error_timeout_text
        ErrorType.NETWORK -> R.string.video_player_error_network_text
        else -> R.string.video_player_error_generic_text
    }
    state.copy(isLoading = false, error = if (glue.playerAdapter.isLive) state.error else error(type, message))
}

/**
 * A ready live stream shows the spinner and clears the previous live error.
 */
fun readyUpdate(event: LiveEvent.Ready): Update = { it.copy(isLoading = true, error = null) }
/**
 * A disconnection shows the spinner and HUD but keeps any error on screen.
 */
fun disconnectedUpdate(glue: PlaybackControlGlue, event: LiveEvent.Disconnected): Update = { it.copy(isLoading = true, showHUD = true) }

/**
 * The scheduled text comes from the glue's controls config.
 */
fun notStartedUpdate(glue: PlaybackControlGlue, event: LiveEvent.NotStarted): Update = {
    it.copy(playbackState = PlaybackState.IDLE, isLoading = false, error = VideoErrorView.Error(ErrorType.LIVE, glue.controlsConfig.scheduledText))
}

/**
 * The empty map hides every action view, since render shows only mapped actions.
 */
fun endedUpdate(glue: PlaybackControlGlue, event: LiveEvent.Ended): Update = {
    it.copy(playbackState = PlaybackState.ENDED, isLoading = false, availableActions = emptyMap(),
        error = VideoErrorView.Error(ErrorType.LIVE, glue.controlsConfig.endedText))
}

fun noFileFoundUpdate(event: LiveEvent.NoFileFound): Update = {
    it.copy(isLoading = false, error = error(ErrorType.LIVE, R.string.video_player_live_event_no_file_text))
}

/** A stream that is on the air can be tried again. */
fun playbackErrorUpdate(event: LiveEvent.PlaybackError): Update = {
    it.copy(isLoading = false, error = error(ErrorType.NETWORK, R.string.video_player_error_network_text))
}

/**
 * Uses the LIVE error type with the generic message, where playbackErrorUpdate uses NETWORK.
 */
fun playbackErrorFallbackUpdate(event: LiveEvent.PlaybackError): Update = {
    it.copy(isLoading = false, error = error(ErrorType.LIVE, R.string.video_player_error_generic_text))
}
