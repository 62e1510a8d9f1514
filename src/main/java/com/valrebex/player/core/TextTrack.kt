package com.valrebex.player.core

/**
 * A subtitle or caption track of a video, read from JSON with Gson.
 */
data class TextTrack(
    val id: String?,
    val label: String,
    val remoteUrl: String,
    val isClosedCaption: Boolean = false
)
