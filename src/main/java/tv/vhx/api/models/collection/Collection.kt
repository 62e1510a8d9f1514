package tv.vhx.api.models.collection

import tv.vhx.R
import tv.vhx.VHXApplication
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A collection built by hand may hold only its id; the rest is loaded from it.
 */
data class Collection(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("name") override val title: String? = null,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null,
    @SerializedName("items_count") val itemsCount: Int? = null,
    @SerializedName("trailer_id") val trailerId: Long? = null,
    @SerializedName("type") val type: String? = null
) : Item

/**
 * "12 items", or null when the count is unknown.
 */
fun Collection.getFormattedCount(): String? =
    itemsCount?.let { VHXApplication.res.getQuantityString(R.plurals.product_items_count, it, it) }

/**
 * The shape of a row's thumbnails: a cell is the row's item width times the modifier wide.
 */
enum class ThumbnailType(val cellWidthModifier: Float, val aspectRatio: Float) {
    /**
     * With aspectRatio as width over height and an item width of 300: LIST is 300 by 168.75,
     * SQUARE 180 by 180, VERTICAL 150 by 225.
     */
    LIST(1f, 16f / 9f),
    SQUARE(0.6f, 1f),
    VERTICAL(0.5f, 2f / 3f)
}
