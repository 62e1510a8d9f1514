package com.valrebex.player.ott.models.video

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.playstate.PlayState

/**
 * What the player needs to know of a video to play it: its texts, whether it is live, its text
 * tracks, the products that unlock it, and where the viewer left it.
 */
data class OttVideoInfo(
    val id: Long,
    val title: String? = null,
    val description: String? = null,
    val isLive: Boolean = false,
    val textTracks: List<TextTrack> = emptyList(),
    val productIds: List<Long>? = null,
    val playState: PlayState? = null
) {
    /**
     * Plays the video's stream from the play state's position.
     */
    val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(PlaybackInfo(
            streamProvider = OttStreamProvider(id),
            videoId = id,
            initialTime = TimeUnit.SECONDS.toMillis(playState?.timecode ?: 0),
            textTracks = textTracks,
            videoTitle = title,
            videoDescription = description,
            isLive = isLive
        ))
}
