package com.valrebex.player.ott.models.video.metadata

/**
 * Metadata that finds the videos sharing it, such as a genre, a tag or a person: [queryKey] names
 * the field searched ("tags", "cast", "crew", "genres"), [queryValue] is what is searched for.
 */
interface SearchableMetadata : MetadataItem {
    /**
     * Genre uses the plural "genres", while cast and crew use the singular.
     */
    val queryKey: String
    val queryValue: String
}
