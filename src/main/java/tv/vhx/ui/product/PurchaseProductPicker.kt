package tv.vhx.ui.product

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.BuyInfo
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.adapter.viewholder.PurchaseType

/**
 * What the purchase pickers share: the product of their item, its sections, and the step events
 * they send to the gate that holds them.
 */
internal object PurchaseProductPicker {
    private const val ITEM_KEY = "PurchaseProductPicker.item"

    fun arguments(itemContext: ItemContext<*>) = Bundle().also { FragmentBundleHelper.putItemContext(it, ITEM_KEY, itemContext) }

    /**
     * The item itself when it is a product, else the product it was opened from.
     */
    fun loadProduct(arguments: Bundle): Single<ProductAccessInfo> {
        val api = BrandInteractor.siteApiClient
        // Fails unless the item is a product or was opened from one: the parent cast throws inside
        // flatMap and the Single ends in error.
        return FragmentBundleHelper.getItemContext(arguments, ITEM_KEY, api).flatMap { itemContext ->
            val item = itemContext.item
            if (item is OTTProduct) Single.just(item)
            else api.product((itemContext.parent as ContextParent.Product).id).get().firstOrError()
        }.map { ProductAccessInfo(it) }
    }

    /**
     * Anonymous users are offered to sign in, in case they bought it before.
     */
    fun sections(info: ProductAccessInfo): List<PurchaseDialogSection> = listOfNotNull(
        PurchaseDialogSection.ProductHeader(info),
        PurchaseDialogSection.PurchaseDetails(info),
        PurchaseDialogSection.MoreOptionsHeader(
            PurchaseDialogSection.MoreOptionsHeader.State(R.string.product_sign_in_option_text, R.drawable.ic_more_options)
        ).takeUnless { VHXApplication.preferences.isLoggedIn }
    )

    /**
     * The result key and the bundle key are the same string, which the holding gate listens for.
     */
    fun Fragment.sendStepEvent(event: String, bundle: Bundle = Bundle()) {
        bundle.putString("GateFragment.stepEvent", event)
        setFragmentResult("GateFragment.stepEvent", bundle)
    }

    fun Fragment.requestPurchase(type: PurchaseType, info: ProductAccessInfo) {
        // Buy takes the in-app purchase offer, rent the rental; with no such offer nothing is
        // sent.
        val offer = (if (type == PurchaseType.BUY_SELECTED) info.buyInApp else info.rentInApp) ?: return
        sendStepEvent("GateFragment.skuPurchaseRequested", bundleOf("SubscriptionGateFragment.buyInfo" to BuyInfo(offer.sku, info.product.id)))
    }

    /**
     * The item goes in the same result under its own key, for the gate to close and open it.
     */
    fun Fragment.openItem(itemContext: ItemContext<*>) =
        sendStepEvent("GateFragment.closeAndNavigateToItem", Bundle().also { FragmentBundleHelper.putItemContext(it, "GateFragment.navigateToItem", itemContext) })
}
