package tv.vhx.video.player

import tv.vhx.video.VideoErrorView

/**
 * The presses on the controls of a [PlayerView]. Seek progress is in seconds.
 */
interface PlayerControlsListener {
    fun onPlayPausePressed()
    fun onForwardPressed()
    fun onBackwardPressed()
    fun onSkipNextPressed()
    fun onSkipPreviousPressed()
    fun onContinuousPopupPressed()
    fun onContinuousPopupDismissPressed()
    fun onSubtitlePressed()
    fun onFullScreenPressed()
    /**
     * The seek bar's position in seconds, sent only for the user's own drags.
     */
    fun onSeeking(progress: Int)
    fun onFinishSeeking(progress: Int)
    fun onErrorButtonPressed(errorType: VideoErrorView.ErrorType)
}
