/*
 * Shows a product's purchase options on TV as rows of a VerticalGridView. When the view is
 * created, it loads the product from the fragment's arguments, which newInstance sets. On the main
 * thread it then fills an ArrayObjectAdapter with the sections that PurchaseProductPicker derives
 * from the loaded info. The PresenterSelector picks a SectionPresenter by each section's class;
 * that presenter inflates a layout and creates a view holder wired to open the item, request a
 * purchase or send the sign-in step event. The load is held in a CompositeDisposable that is
 * cleared when the view is destroyed.
 */
package tv.vhx.ui.product.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.VerticalGridView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.util.ToastHelper
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.PurchaseDialogSection
import tv.vhx.ui.product.PurchaseProductPicker
import tv.vhx.ui.product.PurchaseProductPicker.openItem
import tv.vhx.ui.product.PurchaseProductPicker.requestPurchase
import tv.vhx.ui.product.PurchaseProductPicker.sendStepEvent
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvItemHeaderViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvMoreOptionsViewHolder
import tv.vhx.ui.product.adapter.viewholder.TvPurchaseSectionViewHolder.TvPurchaseDetailsViewHolder

/**
 * The TV purchase picker: the product's header, its buy and rent offers, and more options, as
 * rows of a vertical grid.
 */
class TvPurchaseProductFragment : Fragment() {

    /**
     * Holds the product load. It is cleared in onDestroyView rather than disposed, so it stays
     * usable if the view is created again.
     */
    private val disposables = CompositeDisposable()

    private val sectionPresenters = object : PresenterSelector() {
        // Keyed by exact runtime class, so a subclass of a section type has no entry of its own.
        private val presenters: Map<Class<*>, Presenter> = mapOf(
            PurchaseDialogSection.ProductHeader::class.java to SectionPresenter(R.layout.tv_purchase_product_details_layout) {
                TvItemHeaderViewHolder(it) { itemContext -> openItem(itemContext) }
            },
            PurchaseDialogSection.PurchaseDetails::class.java to SectionPresenter(R.layout.tv_purchase_details_layout) {
                TvPurchaseDetailsViewHolder(it) { type, info -> requestPurchase(type, info) }
            },
            PurchaseDialogSection.MoreOptionsHeader::class.java to SectionPresenter(R.layout.tv_purchase_more_options_button) { view ->
                TvMoreOptionsViewHolder(view).also { holder -> holder.view.setOnClickListener { sendStepEvent("GateFragment.signInRequested") } }
            }
        )

        // getValue throws NoSuchElementException for a class missing from the map, so every
        // section type that sections(info) can return needs an entry here.
        override fun getPresenter(item: Any): Presenter = presenters.getValue(item.javaClass)
    }

    /**
     * The id lets the view hierarchy save and restore the grid's state when the fragment is
     * recreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        VerticalGridView(inflater.context).apply { id = R.id.tv_purchase_product_grid }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment has no arguments, as
        // when it is not made through newInstance. On a failed load, only the connection toast
        // shows and the grid stays empty. If the fragment has lost its context, no toast shows at
        // all.
        PurchaseProductPicker.loadProduct(requireArguments())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error) },
                onSuccess = { info ->
                    val rows = ArrayObjectAdapter(sectionPresenters).apply { addAll(0, PurchaseProductPicker.sections(info)) }
                    (view as VerticalGridView).adapter = ItemBridgeAdapter(rows)
                }
            ).addTo(disposables)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the pending load here keeps a late onSuccess from casting or setting an adapter
        // on a destroyed view.
        disposables.clear()
    }

    /**
     * D-pad down brings focus into the sections when none of them holds it.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN && view?.hasFocus() == false && view?.requestFocus() == true

    /**
     * Binding casts the item to the section type that pairs with the holder's type. The selector's
     * map must keep each layout's holder paired with its section class, or the cast throws
     * ClassCastException.
     */
    private class SectionPresenter(private val layout: Int, private val create: (View) -> TvPurchaseSectionViewHolder) : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = create(parent.inflate(layout))

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            // A holder of any other type is left unbound.
            when (viewHolder) {
                is TvItemHeaderViewHolder -> viewHolder.bind((item as PurchaseDialogSection.ProductHeader).productAccessInfo)
                is TvPurchaseDetailsViewHolder -> viewHolder.bind((item as PurchaseDialogSection.PurchaseDetails).productAccessInfo)
                is TvMoreOptionsViewHolder -> viewHolder.bind((item as PurchaseDialogSection.MoreOptionsHeader).state)
            }
        }

        /**
         * Holders keep nothing that needs releasing on unbind.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    companion object {
        /**
         * The arguments built here are read back by loadProduct in onViewCreated.
         */
        fun newInstance(itemContext: ItemContext<*>) =
            TvPurchaseProductFragment().apply { arguments = PurchaseProductPicker.arguments(itemContext) }
    }
}
