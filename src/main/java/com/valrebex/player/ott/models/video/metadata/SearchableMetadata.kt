package com.valrebex.player.ott.models.video.metadata

/**
 * Metadata that a viewer can search the catalogue by: [queryKey] names the field searched ("tags",
 * "cast", "crew"), [queryValue] is the value searched for.
 */
interface SearchableMetadata : MetadataItem {
    val queryKey: String
    val queryValue: String
}

data class Tag(val name: String) : SearchableMetadata {
    override val queryKey get() = "tags"
    override val queryValue get() = name
}

data class CastMember(val name: String) : SearchableMetadata {
    override val queryKey get() = "cast"
    override val queryValue get() = name
}

data class CrewMember(val name: String) : SearchableMetadata {
    override val queryKey get() = "crew"
    override val queryValue get() = name
}
