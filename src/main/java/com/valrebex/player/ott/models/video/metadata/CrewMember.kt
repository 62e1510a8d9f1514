package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/**
 * A person in a video's crew. Its videos are searched by name.
 */
data class CrewMember(
    @SerializedName("name")
    val name: String?
) : SearchableMetadata {
    /**
     * The search field for crew members; the searched value is empty when the name is null.
     */
    override val queryKey: String
        get() = "crew"

    override val queryValue: String
        get() = name.orEmpty()
}
