package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item
import java.util.Date
import tv.vhx.api.models.video.VideoMetadata

/**
 * A playable video of the catalogue.
 */
interface OttVideo : Item {
    val canonicalCollectionId: Long?

    /** When a live stream is scheduled to start; null for other videos. */
    val scheduledAt: Date? get() = null

    /** Where a live stream stands; null for other videos. */
    val liveStatus: LiveStatus? get() = null

    /**
     * The defaults let an implementation override only what the API sends for it.
     */
    val metadata: VideoMetadata? get() = null
    val commentsEnabled: Boolean get() = false
    /**
     * Any live status, including scheduled or ended, makes a video live.
     */
    val isLiveVideo: Boolean get() = liveStatus != null
    val isFree: Boolean get() = false

    /** The live event the video was streamed from, if any. */
    val liveEventId: Long? get() = null

    /** The products that unlock the video. */
    val productIds: List<Long>? get() = null
}
