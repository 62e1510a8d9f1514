package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.item.ItemContext

/**
 * A product sold on its own (TVOD): bought for good or rented for its access period, each with
 * its store SKU and price where offered.
 */
data class OTTProduct(
    @SerializedName("id") override val id: Long,
    @SerializedName("name") override val title: String?,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null,
    @SerializedName("items_count") val itemsCount: Int? = null,
    @SerializedName("rental_period_hours") val rentalPeriodHours: Int? = null,
    @SerializedName("buy") val buy: BillingProduct? = null,
    @SerializedName("rent") val rent: BillingProduct? = null,
    @SerializedName("trailer_video_id") val trailerVideoId: Long? = null,
    @SerializedName("type") val typeName: String? = null
) : Item {
    fun toItemContext() = ItemContext(this)
}

val OTTProduct.rentalAccessPeriodInDays: Int
    get() = (rentalPeriodHours ?: 0) / 24
