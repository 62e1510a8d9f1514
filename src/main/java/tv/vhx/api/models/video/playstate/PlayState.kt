package tv.vhx.api.models.video.playstate

import com.google.gson.annotations.SerializedName

/**
 * Where a viewer is in a video: [timecode] in seconds.
 */
data class PlayState(
    @SerializedName("video_id")
    val videoId: Long,
    @SerializedName("timecode")
    val timecode: Long
)
