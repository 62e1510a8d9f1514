package tv.vhx.ui.access

import tv.vhx.api.models.product.OTTProduct
import tv.vhx.billing.BillingProduct

/**
 * A product with the in-app offers to unlock it; an offer that is not made is null.
 * [loadError] tells why the offers could not be loaded.
 */
class ProductAccessInfo(val product: OTTProduct, val loadError: Throwable? = null) {
    /**
     * Available when either offer exists. When both are null, there is no in-app way to unlock the
     * product.
     */
    val isAvailable: Boolean get() = buyInApp != null || rentInApp != null
    val buyInApp: BillingProduct? get() = product.buy
    val rentInApp: BillingProduct? get() = product.rent
}
