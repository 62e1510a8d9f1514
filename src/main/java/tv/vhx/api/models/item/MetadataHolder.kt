package tv.vhx.api.models.item

import tv.vhx.api.models.video.VideoMetadata

/**
 * An item that tells its series, cast, crew, genres and tags.
 */
interface MetadataHolder {
    /**
     * Null when the item carries no metadata.
     */
    val metadata: VideoMetadata?
}
