package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.metadata.Series

data class Video(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String?,
    @SerializedName("canonical_collection_id") val canonicalCollectionId: Long?,
    @SerializedName("metadata") val metadata: VideoMetadata?
)

data class VideoMetadata(@SerializedName("series") val series: Series?) {
    /**
     * Analytics name a video's parent by its series.
     */
    val analyticsParentName: String? get() = series?.name
}
