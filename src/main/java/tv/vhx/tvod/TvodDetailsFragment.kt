/*
 * Shows a product's page as one list: a details row with the product's title, thumbnail and
 * expanded description, then its items, which the adapter fetches a page at a time. The product
 * request and the first page start together when the view is made. Later pages are asked for
 * whenever a scroll leaves the list at its bottom. Selecting an item opens it through the host
 * activity, and the product request is dropped when the view goes.
 */
package tv.vhx.tvod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.description.ItemDescriptionView
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper

/**
 * A TVOD product's page: its details, then its items, loaded page by page as the list scrolls.
 */
class TvodDetailsFragment : BaseFragment() {

    /**
     * Read from the arguments on each use; a fragment not built by newInstance gets 0.
     */
    private val productId: Long get() = requireArguments().getLong(PRODUCT_ID_KEY)
    private val disposables = CompositeDisposable()

    override fun getScreen(): Screen = Screen.PRODUCT_DETAIL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tvod_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ProductDetailsAdapter(productId).apply {
            // A failed page fetch shows a connection-error toast.
            onFetchItemsFailed = { ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error) }
            // Only Selected actions on items other than extra files navigate, and nothing happens
            // if the activity is not a NavigationController.
            onItemActionListener = { action ->
                val itemContext = (action as? VHXListItemHolder.ListItemAction.Selected)?.itemContext
                if (itemContext != null && itemContext.item !is ExtraFile) {
                    (activity as? NavigationController)?.navigateTo(ItemRouter(getScreen()).getTargetFor(itemContext))
                }
            }
        }
        // A tablet gets 2 columns and a phone 1; the span lookup below lets the adapter decide per
        // position how many of them a row spans.
        val columnCount = if (Device.isTablet()) 2 else 1
        findViewById<RecyclerView>(R.id.tvod_details_list)?.apply {
            layoutManager = GridLayoutManager(context, columnCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int) = adapter.getSpanSize(position, columnCount)
                }
            }
            this.adapter = adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false at the end of the list, so this fires on
                    // every scroll event there, and loadNextPage may be called many times in a
                    // row.
                    if (!recyclerView.canScrollVertically(1)) adapter.loadNextPage()
                }
            })
        }
        BrandInteractor.siteApiClient.product(productId).get()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { product ->
                adapter.itemDetailsViewState = ItemDetailsView.State(
                    headerState = ItemHeaderView.State(title = product.title.orEmpty(), thumbnail = product.getListThumbnailOrBlank()),
                    descriptionViewState = ItemDescriptionView.State(description = product.description.orEmpty(), descriptionExpanded = true)
                )
            }).addTo(disposables)
        // Starts the first page at once, since the scroll listener only fires after a scroll.
        adapter.loadNextPage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the product request so its result never reaches the adapter of a view that is
        // gone.
        disposables.clear()
    }

    companion object {
        private const val PRODUCT_ID_KEY = "TvodDetailsFragment.productId"

        fun newInstance(productId: Long) = TvodDetailsFragment().apply { arguments = bundleOf(PRODUCT_ID_KEY to productId) }
    }
}
