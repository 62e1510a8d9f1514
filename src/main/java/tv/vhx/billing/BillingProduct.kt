package tv.vhx.billing

/**
 * A product of the store's billing: a subscription or a TVOD rental or purchase.
 */
data class BillingProduct(val sku: String, val price: String?)
