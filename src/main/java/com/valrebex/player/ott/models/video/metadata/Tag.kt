package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/**
 * A tag of a video. Its videos are searched by name.
 */
data class Tag(
    @SerializedName("name")
    val name: String?
) : SearchableMetadata {
    override val queryKey: String
        get() = "tags"

    override val queryValue: String
        get() = name.orEmpty()
}
