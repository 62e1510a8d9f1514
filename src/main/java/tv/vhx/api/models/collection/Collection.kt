package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A collection built by hand may hold only its id; the rest is loaded from it.
 */
data class Collection(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("name") override val title: String? = null,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null
) : Item
