package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.Series

data class Video(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String?,
    @SerializedName("canonical_collection_id") override val canonicalCollectionId: Long?,
    @SerializedName("metadata") val metadata: VideoMetadata?,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null
) : OttVideo

data class VideoMetadata(@SerializedName("series") val series: Series?) {
    /**
     * Analytics name a video's parent by its series.
     */
    val analyticsParentName: String? get() = series?.name
}
