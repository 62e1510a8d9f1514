package com.valrebex.player.ott.live

/**
 * A live stream that failed to play; [wrappedPlayerException] is the player's own error.
 */
class OttLiveStreamPlaybackFailedException(val wrappedPlayerException: Throwable?) : Exception(wrappedPlayerException)
