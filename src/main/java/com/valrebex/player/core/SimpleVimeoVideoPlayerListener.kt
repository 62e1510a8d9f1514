/*
 * These are interface defaults rather than a base class, so an implementer can still extend any
 * other class. A member added to VimeoVideoPlayerListener without a body here must be overridden
 * by every implementer.
 */
package com.valrebex.player.core

/**
 * A [VimeoVideoPlayerListener] that ignores every event, so an implementation overrides only the ones it needs.
 */
interface SimpleVimeoVideoPlayerListener : VimeoVideoPlayerListener {
    override fun onLoadingVideo() {}
    override fun onVideoLoaded() {}
    override fun onVideoPlayerStartedBuffering() {}
    override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {}
    override fun onVideoPlayerStarted() {}
    override fun onVideoPlayerPaused() {}
    override fun onVideoPlayerResumed() {}
    override fun onVideoPlayerFinished() {}
    /**
     * With this default, load and text track failures pass silently unless overridden.
     */
    override fun onVideoPlayerError(exception: Exception) {}
    /**
     * The player reports its position here on each renderer progress tick.
     */
    override fun onVideoPlayerProgress(currentTimecode: Long) {}
    override fun onVideoPlayerSeeked(newTimecode: Long) {}
    override fun onTracksLoaded() {}
    override fun onCastStateChanged(isCasting: Boolean) {}
    override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) {}
    override fun onFullscreenStateChanged(isFullscreen: Boolean) {}
}
