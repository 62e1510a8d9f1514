package tv.vhx.controllers.access

import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import com.valrebex.player.ott.models.video.OttVideo

/**
 * The gate that lifts a denied access: signing up, subscribing, or buying or renting the item's
 * product ([itemContext] then has that product as its parent).
 */
sealed class GateAction {
    object Register : GateAction()
    object Subscribe : GateAction()
    class Purchase(val itemContext: ItemContext<*>, val product: OTTProduct) : GateAction()

    class Factory(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {
        /**
         * A purchase is asked for through the first product of the item, other than the site's
         * subscription, that is sold in the app; with none, through the subscription.
         */
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            AccessResult.AccessDenied.RequiresRegistration -> Single.just(Register)
            is AccessResult.AccessDenied.RequiresPurchase -> {
                val itemContext = accessDenied.itemContext
                // The parent product comes first, so it is tried before the video's own products.
                val productIds = listOfNotNull((itemContext.parent as? ContextParent.Product)?.id) +
                    (itemContext.item as? OttVideo)?.productIds.orEmpty()
                // Repeated ids are dropped and the subscription product is left out. Products are
                // fetched one at a time, in order, and the fetches stop at the first one with a
                // buy or rent offer. A failed fetch is skipped. With no match, or with every fetch
                // failed, the result is Subscribe.
                Observable.fromIterable(productIds.distinct().filter { it != Branded.productId })
                    .concatMapMaybe { siteApiClient.product(it).get().firstElement().onErrorComplete() }
                    .filter { it.buy != null || it.rent != null }
                    .firstElement()
                    .map<GateAction> { product: OTTProduct -> Purchase(ItemContext(itemContext.item, ContextParent.Product(product.id)), product) }
                    .defaultIfEmpty(Subscribe)
                    .toSingle()
            }
        }
    }
}
