package tv.vhx.api.models.product

/**
 * How a product unlocks its content: a (free) subscription, or a title bought or rented on its own.
 */
enum class ProductType(val value: String) {
    FREE_SUBSCRIPTION("free_subscription"),
    SUBSCRIPTION("subscription"),
    TVOD("tvod")
}

val OTTProduct.type: ProductType
    get() = ProductType.values().firstOrNull { it.value == typeName } ?: ProductType.TVOD
