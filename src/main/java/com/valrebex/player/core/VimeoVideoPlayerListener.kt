/*
 * VimeoVideoPlayer calls these on a copy of its listener set, so a listener may remove itself
 * during a callback. A local load calls loading, then loaded, then tracks loaded when subtitles
 * exist, then started.
 */
package com.valrebex.player.core

/**
 * Receives the events of a [VimeoVideoPlayer] on the main thread. Times are in milliseconds.
 */
interface VimeoVideoPlayerListener {
    fun onLoadingVideo()
    fun onVideoLoaded()
    fun onVideoPlayerStartedBuffering()
    fun onVideoPlayerFinishedBuffering(bufferedPosition: Long)
    fun onVideoPlayerStarted()
    fun onVideoPlayerPaused()
    fun onVideoPlayerResumed()
    fun onVideoPlayerFinished()
    fun onVideoPlayerError(exception: Exception)
    fun onVideoPlayerProgress(currentTimecode: Long)
    fun onVideoPlayerSeeked(newTimecode: Long)
    fun onTracksLoaded()
    fun onCastStateChanged(isCasting: Boolean)
    fun onSubtitleTrackChanged(currentSubtitleTrackId: String?)
    fun onFullscreenStateChanged(isFullscreen: Boolean)
}
