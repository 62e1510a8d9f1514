package tv.vhx.ui.label

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct

/**
 * "12 items", or null when the count is unknown.
 */
fun OTTProduct.getFormattedCount(): String? =
    itemsCount?.let { VHXApplication.res.getQuantityString(R.plurals.product_items_count, it, it) }
