package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.playstate.PlayState

/**
 * The item the player plays, with what it needs to know of the video: its texts, [duration] in
 * seconds, whether it is live, its text tracks, the products that unlock it, and where the viewer
 * left it. Parsed from the API, the fields the API leaves out are null.
 */
data class OttVideoInfo(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("description") override val description: String? = null,
    val isLive: Boolean = false,
    val textTracks: List<TextTrack>? = null,
    @SerializedName("product_ids") override val productIds: List<Long>? = null,
    val playState: PlayState? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null,
    @SerializedName("duration") val duration: Long? = null,
    @SerializedName("live_status") override val liveStatus: LiveStatus? = null
) : OttVideo {
    /**
     * This item never carries a collection, so this is always null.
     */
    override val canonicalCollectionId: Long? get() = null

    /** The stream of the video from the play state's position, with what the player and a Cast receiver show of it. */
    val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(OttStreamProvider(id), null)
            .setVideoId(id)
            .setInitialTime(TimeUnit.SECONDS.toMillis(playState?.timecode ?: 0))
            .setSubtitles(textTracks.orEmpty())
            .setVideoTitle(title.orEmpty())
            .setVideoDescription(description.orEmpty())
            .setVideoDuration(Duration(duration ?: 0))
            .setVideoThumbnail(thumbnails?.get("list").orEmpty())
            .setIsLive(isLive || liveStatus != null)
            .apply { if (OttStreamProvider.forceSdQuality) setMaxVideoHeight(480) }
}
