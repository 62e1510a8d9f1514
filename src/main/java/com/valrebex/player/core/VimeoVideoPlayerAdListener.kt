package com.valrebex.player.core

/**
 * Receives the events of the ads a [VimeoVideoPlayer] plays, on the main thread.
 */
interface VimeoVideoPlayerAdListener {
    /**
     * VimeoVideoPlayer never calls these; it plays no ads.
     */
    fun onVideoPlayerAdStarted()
    fun onVideoPlayerAdFinished()
    fun onVideoPlayerAdSkipped()
    fun onVideoPlayerAdTapped()
    fun onVideoPlayerAdClicked()
    fun onVideoPlayerAdError(exception: Exception)
}
