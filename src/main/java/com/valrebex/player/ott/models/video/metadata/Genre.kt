package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/**
 * A genre of a video. Its videos are searched by name.
 */
data class Genre(
    @SerializedName("name")
    val name: String?
) : SearchableMetadata {
    /**
     * Plural "genres", unlike "cast" and "crew"; the searched value is empty when the name is
     * null.
     */
    override val queryKey: String
        get() = "genres"

    override val queryValue: String
        get() = name.orEmpty()
}
