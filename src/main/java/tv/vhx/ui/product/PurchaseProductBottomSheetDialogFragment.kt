/*
 * Shows the purchase picker as a bottom sheet. It creates an empty vertical layout, loads the
 * product from the fragment arguments and, once the product arrives, inflates, adds and binds each
 * section from PurchaseProductPicker in order. The holders' callbacks and the sheet's cancellation
 * are reported to the gate as step events through fragment results; the sheet itself neither buys
 * nor navigates.
 */
package tv.vhx.ui.product

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.util.ToastHelper
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseProductPicker.openItem
import tv.vhx.ui.product.PurchaseProductPicker.requestPurchase
import tv.vhx.ui.product.PurchaseProductPicker.sendStepEvent
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvItemHeaderViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvMoreOptionsViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvPurchaseDetailsViewHolder

/**
 * The phone and tablet purchase picker: the same sections as on TV, in a bottom sheet. Dismissing
 * it cancels the gate.
 */
class PurchaseProductBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Holds the load subscription, which is cleared when the view is destroyed so that a late
     * result does not add views to a layout that is gone.
     */
    private val disposables = CompositeDisposable()

    /**
     * Sections are added to this container only after the product has loaded.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            id = R.id.purchase_product_sheet
            orientation = LinearLayout.VERTICAL
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sheet = view as LinearLayout
        // This needs the arguments set by newInstance. Results are moved to the main thread
        // because they add views, and on error only a toast is shown while the sheet stays empty.
        PurchaseProductPicker.loadProduct(requireArguments())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error) },
                onSuccess = { info ->
                    PurchaseProductPicker.sections(info).forEach { section ->
                        when (section) {
                            is PurchaseDialogSection.ProductHeader -> TvItemHeaderViewHolder(sheet.inflate(R.layout.tv_purchase_product_details_layout)) { openItem(it) }
                                .also { sheet.addView(it.view) }.bind(section.productAccessInfo)
                            is PurchaseDialogSection.PurchaseDetails -> TvPurchaseDetailsViewHolder(sheet.inflate(R.layout.tv_purchase_details_layout)) { type, offer -> requestPurchase(type, offer) }
                                .also { sheet.addView(it.view) }.bind(section.productAccessInfo)
                            is PurchaseDialogSection.MoreOptionsHeader -> TvMoreOptionsViewHolder(sheet.inflate(R.layout.tv_purchase_more_options_button))
                                .also { sheet.addView(it.view) }.also { it.view.setOnClickListener { sendStepEvent("GateFragment.signInRequested") } }.bind(section.state)
                        }
                    }
                }
            ).addTo(disposables)
    }

    /**
     * This runs on a cancel, such as back or a tap outside, but not on a dismiss from code, and it
     * tells the gate that the picker was cancelled.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        sendStepEvent(TvodGateFragment.DIALOG_CANCELED)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Using clear rather than dispose keeps the container usable if the view is created again.
        disposables.clear()
    }

    companion object {
        /**
         * The item context travels in the arguments, and loadProduct reads it back from there.
         */
        fun newInstance(itemContext: ItemContext<*>) =
            PurchaseProductBottomSheetDialogFragment().apply { arguments = PurchaseProductPicker.arguments(itemContext) }
    }
}
