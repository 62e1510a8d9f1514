/*
 * Lists the kinds of section a purchase picker shows: the product's header and its purchase
 * details, both built from its access info, and a more-options header with its own text and icon.
 */
package tv.vhx.ui.product

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.vhx.ui.access.ProductAccessInfo

/**
 * The sections of the purchase picker, top to bottom.
 */
sealed class PurchaseDialogSection {
    class ProductHeader(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()
    class PurchaseDetails(val productAccessInfo: ProductAccessInfo) : PurchaseDialogSection()
    class MoreOptionsHeader(val state: State) : PurchaseDialogSection() {
        class State(@StringRes val textResourceId: Int, @DrawableRes val iconResourceId: Int)
    }
}
