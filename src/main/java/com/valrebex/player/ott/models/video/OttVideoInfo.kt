package com.valrebex.player.ott.models.video

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.Item
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.playstate.PlayState

/**
 * The item the player plays, with what it needs to know of the video: its texts, whether it is
 * live, its text tracks, the products that unlock it, and where the viewer left it.
 */
data class OttVideoInfo(
    override val id: Long,
    override val title: String? = null,
    override val description: String? = null,
    val isLive: Boolean = false,
    val textTracks: List<TextTrack> = emptyList(),
    val productIds: List<Long>? = null,
    val playState: PlayState? = null,
    override val thumbnails: Map<String, String>? = null
) : Item {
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
