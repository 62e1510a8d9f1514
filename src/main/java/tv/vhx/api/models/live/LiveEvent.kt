package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.util.Date
import tv.vhx.api.models.video.Video

/**
 * A live event: a stream that runs at a time, and the video it streams now or streamed last.
 */
data class LiveEvent(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String?,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null,
    @SerializedName("status") val status: LiveStatus? = null,
    @SerializedName("scheduled_at") val scheduledAt: Date? = null,
    @SerializedName("latest_video") val latestVideo: LatestVideo? = null
) : Item

/**
 * In toTemporaryVideo the event's title stands in when the latest video has none; no collection or
 * metadata is known yet.
 */
data class LatestVideo(@SerializedName("id") val id: Long, @SerializedName("title") val title: String?) {
    /**
     * The event's video as far as the event tells it, before the video itself is loaded.
     */
    fun toTemporaryVideo(liveEvent: LiveEvent): OttVideo = Video(
        id = id, title = title ?: liveEvent.title, canonicalCollectionId = null, metadata = null,
        description = liveEvent.description, thumbnails = liveEvent.thumbnails,
        liveStatus = liveEvent.status, liveEventId = liveEvent.id
    )
}

/**
 * A video shown as part of its live event.
 */
class LiveEventVideo(val video: OttVideo, val liveEvent: LiveEvent) : OttVideo by video {
    /**
     * False when the event has no latest video.
     */
    val isLatestVideo: Boolean get() = liveEvent.latestVideo?.id == video.id
}

/**
 * Where a live video stands, and the text that goes with it.
 */
data class LiveInfo(val status: LiveStatus, val description: String?, val scheduleDate: Date? = null)

/**
 * Null when the video has no live status.
 */
fun OttVideo.getLiveInfo(): LiveInfo? = liveStatus?.let { LiveInfo(it, description, scheduledAt) }

/**
 * Null when the event has no status.
 */
fun LiveEvent.getLiveInfo(): LiveInfo? = status?.let { LiveInfo(it, description, scheduledAt) }
