package tv.vhx.controllers.access

import tv.vhx.api.client.remote.AccessApiClient

object AccessController {
    fun isProductUnlocked(productId: Long): Boolean = productId in AccessApiClient.unlockedProductIds
}
