package com.valrebex.player.chromecast

/**
 * Receives the Cast session and remote playback events of a [CastManager], always on the main thread.
 */
interface CastManagerListener {
    /**
     * Session events follow the Cast session lifecycle; the video events below describe the media
     * on the receiver, not the local player.
     */
    fun onSessionStarting()
    fun onSessionStarted()
    fun onSessionStartFailed()
    fun onSessionEnding()
    fun onSessionEnded()
    fun onSessionSuspended()
    fun onSessionResuming()
    fun onSessionResumed()
    fun onSessionResumeFailed()

    fun onVideoLoadingSuccess()
    fun onVideoLoadingFailed()
    fun onVideoLoadingCanceled()
    fun onVideoProgressUpdated(progress: Long)
    fun onVideoPlaybackFinished()
    fun onVideoStartedBuffering()
    fun onVideoFinishedBuffering()
    fun onVideoPlaybackResumed()
    fun onVideoPlaybackPaused()
}
