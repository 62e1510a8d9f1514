package com.valrebex.player.controls

/**
 * How the player controls behave. The continuous-play popup shows once at most
 * [showContinuousPopupRemainingInterval] seconds of the video are left; [scheduledText] and
 * [endedText] are shown for a live stream that has not started or has ended.
 */
data class VimeoPlayerControlsConfig(
    val continuousPopupEnabled: Boolean,
    val scheduledText: String? = null,
    val endedText: String? = null,
    val showContinuousPopupRemainingInterval: Int = 10
)
