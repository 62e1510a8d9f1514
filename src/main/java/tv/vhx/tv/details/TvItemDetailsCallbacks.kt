package tv.vhx.tv.details

import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.tv.TvErrorFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

// The callbacks TvItemDetailsFragment hands to its rows, its error screens and its requests.

/**
 * Opens the details of an item picked in a row, as part of the collection or product shown.
 */
class ItemClickListener(private val fragment: TvItemDetailsFragment) : BaseOnItemViewClickedListener<Any> {
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Any?) {
        val picked = item as? Item ?: return
        // An item picked in a shown collection or product gets it as its parent. Otherwise the
        // shown item's parent carries on.
        val parent = when (val shown = fragment.model.item.value) {
            is Collection -> ContextParent.Collection(shown.id)
            is OTTProduct -> ContextParent.Product(shown.id)
            else -> fragment.model.contextParent
        }
        fragment.activity?.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(picked, parent)))
    }
}

/** Loads the item again, after a geo-blocked or a failed load. */
class GeoBlockedRetry(private val fragment: TvItemDetailsFragment) : () -> Unit {
    override fun invoke() = fragment.model.load()
}

/**
 * A failed load is retried the same way as a geo-blocked one.
 */
typealias ErrorRetry = GeoBlockedRetry

object ErrorFragmentInit : (TvErrorFragment) -> Unit {
    override fun invoke(errorFragment: TvErrorFragment) {
        errorFragment.message = VHXApplication.getString(R.string.general_content_load_title_error)
    }
}

/**
 * Used as the onError of a grid's page request: the failure is logged and a toast shown, and the
 * grid keeps what it had.
 */
object FetchErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        AnalyticsClient.logException(error)
        VHXApplication.showToast(R.string.general_content_load_title_error)
    }
}
