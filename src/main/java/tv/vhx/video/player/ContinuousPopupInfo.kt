package tv.vhx.video.player

import com.valrebex.player.ott.models.video.OttVideo

/**
 * The video that plays next, offered [remainingSeconds] before the current one ends.
 */
data class ContinuousPopupInfo(val nextVideo: OttVideo, val remainingSeconds: Int = 0)
