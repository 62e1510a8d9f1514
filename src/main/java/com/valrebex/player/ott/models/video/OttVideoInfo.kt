package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.PlaybackInfo

/**
 * A video as the player needs it to start: [duration] in seconds.
 */
data class OttVideoInfo(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("duration") val duration: Long?,
    @SerializedName("thumbnails") val thumbnails: Map<String, String>?,
    @SerializedName("live_status") val liveStatus: LiveStatus?
) {
    /** The stream of the video, with what the player and a Cast receiver show of it. */
    val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(OttStreamProvider(id), null)
            .setVideoId(id)
            .setVideoTitle(title.orEmpty())
            .setVideoDescription(description.orEmpty())
            .setVideoDuration(Duration(duration ?: 0))
            .setVideoThumbnail(thumbnails?.get("list").orEmpty())
            .setIsLive(liveStatus != null)
}
