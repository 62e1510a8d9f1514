/*
 * Maps the API's video JSON through Gson into a model that serves as both an OttVideo and a
 * MetadataHolder. The raw length in seconds stays private and is exposed as a Duration, which
 * getFormattedSuffixed turns into a short label. The metadata keeps tags, genres, cast and crew as
 * plain name lists and turns them into typed objects each time they are read.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.Series
import com.valrebex.player.ott.models.video.metadata.Tag
import java.util.Date
import tv.vhx.api.models.item.MetadataHolder

data class Video(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String?,
    @SerializedName("canonical_collection_id") override val canonicalCollectionId: Long?,
    @SerializedName("metadata") override val metadata: VideoMetadata?,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null,
    @SerializedName("scheduled_at") override val scheduledAt: Date? = null,
    @SerializedName("live_status") override val liveStatus: LiveStatus? = null,
    @SerializedName("comments_enabled") override val commentsEnabled: Boolean = false,
    @SerializedName("is_free") override val isFree: Boolean = false,
    @SerializedName("live_event_id") override val liveEventId: Long? = null,
    @SerializedName("product_ids") override val productIds: List<Long>? = null,
    @SerializedName("short_description") val shortDescription: String? = null,
    @SerializedName("parent_name") val parentName: String? = null,
    @SerializedName("duration") private val durationSeconds: Long? = null
) : OttVideo, MetadataHolder {
    /**
     * A missing length becomes Duration(0) rather than null, so callers always get a value.
     */
    val duration: Duration get() = Duration(durationSeconds ?: 0)
}

/**
 * "1 h 5 min", "12 min", or null when the length is unknown.
 */
fun Duration.getFormattedSuffixed(): String? = when {
    // Zero or negative lengths count as unknown and give no label.
    seconds <= 0 -> null
    // Minutes are what is left within the hour. For example, 3900 seconds with hours at 1 gives
    // (3900 % 3600) / 60 = 5, so "1 h 5 min". Under an hour, maxOf rounds anything shorter than a
    // minute up to "1 min".
    hours > 0 -> "$hours h ${(seconds % 3600) / 60} min"
    else -> "${maxOf(1, seconds / 60)} min"
}

/**
 * The server lists tags, genres, cast and crew by name.
 */
data class VideoMetadata(
    @SerializedName("series") val series: Series?,
    @SerializedName("season") val season: Season? = null,
    @SerializedName("tags") private val tagNames: List<String>? = null,
    @SerializedName("cast") private val castNames: List<String>? = null,
    @SerializedName("crew") private val crewNames: List<String>? = null,
    @SerializedName("genres") private val genreNames: List<String>? = null
) {
    /**
     * Each read builds new objects from the names. A missing list gives an empty list, never null.
     */
    val genres: List<Genre> get() = genreNames.orEmpty().map(::Genre)
    val tags: List<Tag> get() = tagNames.orEmpty().map(::Tag)
    val cast: List<CastMember> get() = castNames.orEmpty().map(::CastMember)
    val crew: List<CrewMember> get() = crewNames.orEmpty().map(::CrewMember)

    /**
     * Analytics name a video's parent by its series.
     */
    val analyticsParentName: String? get() = series?.name
}

/**
 * The JSON may leave out either number, so both can be null.
 */
data class Season(@SerializedName("number") val number: Int?, @SerializedName("episode_number") val episodeNumber: Int?)
