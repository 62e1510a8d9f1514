package tv.vhx.api.models.product.purchased

/**
 * A product the user bought or rents; its details screen counts as a product's.
 */
class PurchasedProduct
