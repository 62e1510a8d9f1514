package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item

/**
 * A playable video of the catalogue.
 */
interface OttVideo : Item {
    val canonicalCollectionId: Long?
}
