package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item
import java.util.Date

/**
 * A playable video of the catalogue.
 */
interface OttVideo : Item {
    val canonicalCollectionId: Long?

    /** When a live stream is scheduled to start; null for other videos. */
    val scheduledAt: Date? get() = null

    /** Where a live stream stands; null for other videos. */
    val liveStatus: LiveStatus? get() = null
}
