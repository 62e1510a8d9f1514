package tv.vhx.controllers.access

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.item.ItemContext

object AccessController {
    fun isProductUnlocked(productId: Long): Boolean = productId in AccessApiClient.unlockedProductIds

    /**
     * Signed-in users may comment; the server refuses a comment the user's access does not allow.
     */
    @Suppress("UNUSED_PARAMETER")
    fun canComment(itemContext: ItemContext<*>): Boolean = VHXApplication.preferences.isLoggedIn
}
