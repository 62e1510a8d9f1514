package com.valrebex.player.ott.models.video.metadata

/**
 * Metadata that finds the videos sharing it, such as a genre, a tag or a person; [queryValue] is
 * what is searched for.
 */
interface SearchableMetadata : MetadataItem {
    val queryValue: String
}
