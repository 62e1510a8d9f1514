package tv.vhx.controllers.access

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

object AccessController {
    fun isProductUnlocked(productId: Long): Boolean = productId in AccessApiClient.unlockedProductIds

    /**
     * A free video plays for everyone; any other one once a product that holds it is unlocked: the
     * product it was opened from, or its own products, or for a video that lists none, the site's
     * subscription.
     */
    fun canWatch(itemContext: ItemContext<*>): Boolean {
        // Anything that is not an OttVideo cannot be watched.
        val video = itemContext.item as? OttVideo ?: return false
        if (video.isFree || Branded.isFree()) return true
        // A null or empty productIds falls back to the site's subscription product.
        val productIds = video.productIds.takeUnless { it.isNullOrEmpty() } ?: listOf(Branded.productId)
        // The product the video was opened from also counts, so an unlocked parent product is
        // enough.
        return (productIds + listOfNotNull((itemContext.parent as? ContextParent.Product)?.id)).any(::isProductUnlocked)
    }

    /**
     * Signed-in viewers comment on what they may watch.
     */
    fun canComment(itemContext: ItemContext<*>): Boolean = VHXApplication.preferences.isLoggedIn && canWatch(itemContext)
}
