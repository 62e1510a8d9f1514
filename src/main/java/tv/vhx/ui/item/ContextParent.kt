package tv.vhx.ui.item

import java.io.Serializable

/**
 * What an item was opened from.
 */
sealed class ContextParent : Serializable {
    abstract val id: Long

    data class Collection(override val id: Long) : ContextParent()
    data class Product(override val id: Long) : ContextParent()
}
