/*
 * These are interface defaults rather than a base class, so an implementer can still extend any
 * other class. A member added to CastManagerListener without a body here must be overridden by
 * every implementer.
 */
package com.valrebex.player.chromecast

/**
 * A [CastManagerListener] that ignores every event, so an implementation overrides only the ones it needs.
 */
interface SimpleCastManagerListener : CastManagerListener {
    override fun onSessionStarting() {}
    override fun onSessionStarted() {}
    override fun onSessionStartFailed() {}
    override fun onSessionEnding() {}
    override fun onSessionEnded() {}
    override fun onSessionSuspended() {}
    override fun onSessionResuming() {}
    override fun onSessionResumed() {}
    override fun onSessionResumeFailed() {}

    override fun onVideoLoadingSuccess() {}
    override fun onVideoLoadingFailed() {}
    override fun onVideoLoadingCanceled() {}
    /**
     * The progress value is dropped unless overridden.
     */
    override fun onVideoProgressUpdated(progress: Long) {}
    override fun onVideoPlaybackFinished() {}
    override fun onVideoStartedBuffering() {}
    override fun onVideoFinishedBuffering() {}
    override fun onVideoPlaybackResumed() {}
    override fun onVideoPlaybackPaused() {}
}
