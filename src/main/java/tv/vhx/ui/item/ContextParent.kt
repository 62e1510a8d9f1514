package tv.vhx.ui.item

import java.io.Serializable

/**
 * What an item was opened from.
 */
sealed class ContextParent : Serializable {
    data class Collection(val id: Long) : ContextParent()
    data class Product(val id: Long) : ContextParent()
}
