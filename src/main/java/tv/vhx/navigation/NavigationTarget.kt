package tv.vhx.navigation

import tv.vhx.ui.item.ContextParent

/**
 * A screen to go to.
 */
sealed class NavigationTarget {
    class Video(val videoId: Long, val contextParent: ContextParent?) : NavigationTarget()
    class Collection(val contextParent: ContextParent?, val collectionId: Long) : NavigationTarget()
    class Product(val productId: Long) : NavigationTarget()
    class LiveEvent(val liveEventId: Long, val contextParent: ContextParent?) : NavigationTarget()
    class Trailer(val videoId: Long, val contextParent: ContextParent?) : NavigationTarget()
}
