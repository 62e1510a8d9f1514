/*
 * Fills the sections of a TV purchase screen through Leanback presenter view holders. Each
 * subclass creates its view binding once from the item view and exposes a bind method. That method
 * fills views from the data passed in and routes clicks to callbacks given at construction. The
 * header shows the product, the details section shows buy and rent offers plus terms text, and the
 * more-options row shows a label and icon from a state object.
 */
package tv.vhx.ui.product.adapter.viewholder

import android.view.View
import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.product.rentalAccessPeriodInDays
import tv.vhx.databinding.TvPurchaseDetailsLayoutBinding
import tv.vhx.databinding.TvPurchaseMoreOptionsButtonBinding
import tv.vhx.databinding.TvPurchaseProductDetailsLayoutBinding
import tv.vhx.ui.access.ProductAccessInfo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.util.onClick
import tv.vhx.util.imaging.loadImage

sealed class TvPurchaseSectionViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {

    class TvItemHeaderViewHolder(
        itemView: View,
        val onItemSelected: (ItemContext<*>) -> Unit
    ) : TvPurchaseSectionViewHolder(itemView) {

        /**
         * The binding is created once per holder, so repeated bind calls reuse the same views and
         * replace their click handlers.
         */
        private val binding = TvPurchaseProductDetailsLayoutBinding.bind(itemView)

        fun bind(productAccessInfo: ProductAccessInfo) {
            with(binding) {
                productThumbnail.loadImage(productAccessInfo.product.getListThumbnailOrBlank())
                productTitle.text = productAccessInfo.product.title
                productItems.text = productAccessInfo.product.getFormattedCount()
                productDetailsButton.onClick { onItemSelected(productAccessInfo.product.toItemContext()) }
            }
        }
    }

    class TvPurchaseDetailsViewHolder(
        itemView: View,
        val onPurchaseOptionSelected: (PurchaseType, ProductAccessInfo) -> Unit
    ) : TvPurchaseSectionViewHolder(itemView) {

        private val binding = TvPurchaseDetailsLayoutBinding.bind(itemView)

        fun bind(productAccessInfo: ProductAccessInfo) {
            with(binding) {
                val buy = productAccessInfo.buyInApp
                val rent = productAccessInfo.rentInApp
                buyButton.apply {
                    // The title is formatted even when there is no buy offer, with a null price
                    // argument; the next line hides the button in that case.
                    title = VHXApplication.context.getString(R.string.product_buy_text, buy?.price)
                    isVisible = buy != null
                    onClick { onPurchaseOptionSelected(PurchaseType.BUY_SELECTED, productAccessInfo) }
                }
                rentButton.apply {
                    title = VHXApplication.context.getString(R.string.product_rent_text, rent?.price)
                    isVisible = rent != null
                    onClick { onPurchaseOptionSelected(PurchaseType.RENT_SELECTED, productAccessInfo) }
                }

                // This reads the visibility set just above. Buy takes focus first and rent is the
                // fallback; when neither offer exists, no button requests focus.
                if (buyButton.isVisible) buyButton.requestFocus()
                else if (rentButton.isVisible) rentButton.requestFocus()

                fun purchaseTermsOfService(): String {
                    // The rental disclaimer and its blank-line separator appear only with a rent
                    // offer; with buy alone the text is just the terms notice.
                    val rentalDisclaimer = if (rent != null) {
                        val accessPeriodInDays = productAccessInfo.product.rentalAccessPeriodInDays
                        "${VHXApplication.context.getString(R.string.product_rent_disclaimer_text, accessPeriodInDays)}\n\n"
                    } else ""
                    // The notice string takes the general terms-of-service text as its format
                    // argument.
                    val serviceTerms = VHXApplication.context.getString(R.string.product_terms_and_privacy_notice_text, VHXApplication.context.getString(R.string.general_terms_of_service_text))
                    return "$rentalDisclaimer$serviceTerms"
                }
                termsOfService.text = purchaseTermsOfService()
            }
        }
    }

    class TvMoreOptionsViewHolder(
        itemView: View
    ) : TvPurchaseSectionViewHolder(itemView) {

        private val binding = TvPurchaseMoreOptionsButtonBinding.bind(itemView)

        fun bind(state: PurchaseDialogSection.MoreOptionsHeader.State) {
            binding.moreOptionsLabel.apply {
                setText(state.textResourceId)
                // Zeros mean no drawable on the left, top and bottom, so the state's icon sits
                // only to the right of the label.
                setCompoundDrawablesWithIntrinsicBounds(0, 0, state.iconResourceId, 0)
            }
        }
    }
}
