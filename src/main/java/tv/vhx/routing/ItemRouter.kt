package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

/**
 * Where an item opens, from the screen it was chosen on: a video's page, a product's page, or a
 * collection's.
 */
class ItemRouter(val screen: Screen) {
    /**
     * Only videos, products and collections route; any other item throws IllegalArgumentException.
     * A product's parent context is dropped.
     */
    fun getTargetFor(itemContext: ItemContext<*>): NavigationTarget = when (val item = itemContext.item) {
        is Video -> NavigationTarget.Video(item.id, itemContext.parent)
        is OTTProduct -> NavigationTarget.Product(item.id)
        is Collection -> NavigationTarget.Collection(itemContext.parent, item.id)
        else -> throw IllegalArgumentException("No screen shows ${item.javaClass.simpleName}")
    }
}
