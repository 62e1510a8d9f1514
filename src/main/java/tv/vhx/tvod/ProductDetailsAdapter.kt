/*
 * Shows a product's details in a RecyclerView: a details header row, then the product's paged
 * items, then a loading row while a page is being fetched. The PaginatedAdapter base drives paging
 * through executePageRequest, which fetches from the site API client and reports back through the
 * page request's success or failed. notifyPageUpdate shifts the base's item indices by one to skip
 * the header. View types are layout resource ids, so getItemViewType and onCreateViewHolder share
 * one set of constants. The host listens through the callback properties and fills the header by
 * setting itemDetailsViewState.
 */
package tv.vhx.tvod

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

import tv.vhx.R
import tv.vhx.api.models.ExtraFile
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.addToContainer
import tv.vhx.extension.asInt
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter

class ProductDetailsAdapter(
    private val productId: Long
) : PaginatedAdapter<Item, RecyclerView.ViewHolder>() {
    companion object {
        private val CELL = R.layout.phone_collection_item_layout

        private val CELL_TABLET = R.layout.tablet_collection_item_layout

        private val FILE_CELL = R.layout.row_extra_file
        private val INFO = R.layout.item_detail_view
        private val LOADING = R.layout.cell_loading
    }

    var onItemActionListener: ((VHXListItemHolder.ListItemAction) -> Unit)? = null
    private val siteApiClient = BrandInteractor.siteApiClient
    var onFetchItemsFailed: (() -> Unit)? = null
    var onFetchItemsSuccess: (() -> Unit)? = null
    var onFetchItemsComplete: ((hasAtLeastOneVideo: Boolean) -> Unit)? = null

    /**
     * Assigning a new state redraws row 0, where the header sits whenever items are loaded.
     */
    var itemDetailsViewState = ItemDetailsView.State()
        set(value) {
            field = value
            notifyItemChanged(0)
        }

    private val disposables = CompositeDisposable()

    /**
     * Stays -1 until the first page response sets it from page.total.
     */
    override var totalItems: Int = -1

    private val isLoading get() = state is State.Loading

    /**
     * The loading row sits at 0 when nothing is loaded, otherwise after the header and all items,
     * so 3 items gives index 4; -1 means there is no loading row.
     */
    private val loadingIndex: Int
        get() {
            return if (isLoading) {
                if (items.isEmpty()) 0 else items.size + 1
            } else -1
        }

    /**
     * Ordinary item cells (CELL or CELL_TABLET) fall through to VHXListItemHolder.create, which
     * receives the layout id as the view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            LOADING -> {
                viewHolder = LoaderViewHolder(parent.inflate(viewType))
            }
            INFO -> {
                viewHolder = PurchaseInfoViewHolder(ItemDetailsView(parent.context))
            }
            FILE_CELL -> {
                viewHolder = ExtraFileViewHolder(parent.inflate(R.layout.row_extra_file))
            }
            else -> {
                viewHolder = VHXListItemHolder.create(parent, viewType)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PurchaseInfoViewHolder -> {
                val infoView = holder.itemView as? ItemDetailsView
                infoView?.state = itemDetailsViewState
            }
            is VHXListItemHolder -> {
                // The subtracted term is the offset of the first item row, which is 1 for the
                // header when items exist: 3 items while loading gives itemCount 5, so position 2
                // maps to child 1.
                val childPosition = position - (itemCount - (if (isLoading) 1 else 0) - items.size)
                // getOrNull skips binding when the position falls outside items; the second bind
                // argument flags the last item.
                items.getOrNull(childPosition)?.let { item ->
                    holder.bind(ItemContext(item, ContextParent.Product(productId)), childPosition == items.size-1)
                    // The tag keeps the item's index on the view.
                    holder.itemView.tag = childPosition

                    holder.onItemActionCallback = onItemActionListener
                }

            }
            is ExtraFileViewHolder -> {
                val childPosition = position - (itemCount - (if (isLoading) 1 else 0) - items.size)
                val extraFile = items.getOrNull(childPosition)

                // Besides guarding the type, the check smart-casts the item for bind.
                if (extraFile is ExtraFile) {
                    // Tapping a file is reported through the same listener as list items, as a
                    // Selected action with the product as parent.
                    holder.bind(extraFile, productId = productId) {
                        this.onItemActionListener?.invoke(
                                VHXListItemHolder.ListItemAction.Selected(ItemContext(extraFile, ContextParent.Product(productId))
                                )
                        )
                    }
                }
            }
        }
    }

    /**
     * The loading row spans the full grid width; every other row, header included, takes one
     * column.
     */
    fun getSpanSize(pos: Int, columnCount: Int): Int {
        val isLoadingRow = getItemViewType(pos) == LOADING
        return if (isLoadingRow) columnCount else 1
    }

    /**
     * Counts the header plus items when any are loaded, plus one for the loading row: 3 items
     * while loading gives 5, and nothing loaded while loading gives 1.
     */
    override fun getItemCount() = (if (items.isEmpty()) 0 else items.size + 1) + (loadingIndex >= 0).asInt()

    override fun getItemViewType(position: Int): Int {
        return when {
            // This is checked before the header so that, with no items, the lone row at 0 is the
            // loading row.
            position == loadingIndex -> LOADING
            position == 0 -> INFO // Add 1 for header view
            else -> {
                val index = position - (itemCount - (if (isLoading) 1 else 0) - items.size)


                // Extra files get their own row type; other items pick a tablet or phone cell from
                // the device type.
                when (items[index]) {
                    is ExtraFile -> FILE_CELL
                    else -> {
                        if (Device.type == Device.Type.TABLET) {
                            CELL_TABLET
                        } else {
                            CELL
                        }

                    }
                }
            }
        }
    }

    override fun executePageRequest(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        // Results are observed on the main thread because the callbacks touch the adapter and UI.
        // The subscription joins disposables so that detaching clears it.
        siteApiClient.product(productId)
                .items(pageRequest.page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            debugLog(it.message ?: "")
                            onFetchItemsComplete?.invoke(false)
                            pageRequest.failed()
                        },
                        onNext = { page ->
                            totalItems = page.total

                            var pageItems: List<Item>? = page.items
                            if (page.total > 0 && page.items.isEmpty()) {
                                // This collection has a total or video list but hasn't loaded any videos/live events yet
                                pageItems = null
                            }

                            pageItems?.let { items ->
                                // SUCCESS
                                if (page.total <= 0) {
                                    // The success callback fires only when the page reports a
                                    // total of zero or less. When the total is positive but the
                                    // page is empty, none of this block runs, and the request is
                                    // neither succeeded nor failed.
                                    onFetchItemsSuccess?.invoke()
                                }
                                // Passes whether this page held at least one OttVideo.
                                onFetchItemsComplete?.invoke(items.filterIsInstance<OttVideo>().isNotEmpty())
                                pageRequest.success(items)
                            }
                        }
                )
                .addToContainer(disposables)
    }

    /**
     * A timeout only notifies the host; nothing here retries the request.
     */
    override fun onRequestTimeout(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        onFetchItemsFailed?.invoke()
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        // Item indices are shifted past the header. Starting at the current item count means rows
        // were appended: 10 items and a 5-item page at 10 inserts positions 11 to 15.
        val visualizedStartIndex = startIndex + 1
        val isInsert = startIndex == items.size
        if (isInsert) {
            notifyItemRangeInserted(visualizedStartIndex, size)
        } else {
            notifyItemRangeChanged(visualizedStartIndex, size)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear drops pending requests but keeps the container usable if the adapter is attached
        // again.
        disposables.clear()
    }

}
