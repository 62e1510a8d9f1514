package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Series
import java.util.Date

data class Video(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String?,
    @SerializedName("canonical_collection_id") override val canonicalCollectionId: Long?,
    @SerializedName("metadata") val metadata: VideoMetadata?,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null,
    @SerializedName("scheduled_at") override val scheduledAt: Date? = null,
    @SerializedName("live_status") override val liveStatus: LiveStatus? = null
) : OttVideo

data class VideoMetadata(@SerializedName("series") val series: Series?) {
    /**
     * Analytics name a video's parent by its series.
     */
    val analyticsParentName: String? get() = series?.name
}
