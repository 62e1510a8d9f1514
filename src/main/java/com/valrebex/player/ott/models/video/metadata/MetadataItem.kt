package com.valrebex.player.ott.models.video.metadata

/**
 * An entry of a video's metadata that a viewer can select, such as its series.
 */
interface MetadataItem
