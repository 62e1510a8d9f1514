package tv.vhx.navigation

import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.live.LatestVideo
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * A screen to go to.
 */
sealed class NavigationTarget {
    class Video(val videoId: Long, val contextParent: ContextParent?) : NavigationTarget()
    /**
     * The parent comes first here, then the id, unlike Video and CollectionVideo.
     */
    class Collection(val contextParent: ContextParent?, val collectionId: Long) : NavigationTarget()
    /** A video within its collection. */
    class CollectionVideo(val collectionId: Long, val videoId: Long, val contextParent: ContextParent?) : NavigationTarget()
    /** The video a live event streams now or streamed last. */
    class LiveVideo(val video: LatestVideo) : NavigationTarget()
    /**
     * Opens the product screen, on TV too; no TV screen is used for products.
     */
    class Product(val productId: Long) : NavigationTarget()
    /**
     * Opens the video screen for the event, on TV too.
     */
    class LiveEvent(val liveEventId: Long, val contextParent: ContextParent?) : NavigationTarget()
    /**
     * Opens the video screen set to play the trailer.
     */
    class Trailer(val videoId: Long, val contextParent: ContextParent?) : NavigationTarget()
    /** The sign-in or sign-up gate. */
    class AuthGate(val firstStep: AuthGateFragment.FirstStep) : NavigationTarget()
    /**
     * Carries no item or screen: there is a single gate.
     */
    object SubscriptionGate : NavigationTarget()
    /** Buying or renting the item's product. */
    class TvodGate(val itemContext: ItemContext<*>, val screen: Screen) : NavigationTarget()
    /** The catalogue's videos that have this metadata. */
    class MetadataSearch(val metadata: SearchableMetadata) : NavigationTarget()
    /** The site, which tells how to watch what the app does not sell. */
    object HowToWatch : NavigationTarget()
}
