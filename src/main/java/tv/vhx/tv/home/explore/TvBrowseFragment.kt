/*
 * Shows the explore rows held by TvBrowseViewModel in a Leanback rows fragment, and opens a
 * details page for a clicked card. The adapter comes from the activity-scoped view model, so its
 * rows outlive this fragment; this fragment only shows the adapter and never loads it.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.ViewModelProviders
import com.valrebex.player.ott.models.Item
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.item.ItemContext

/**
 * The explore tab: the browse rows; a card opens its item's details.
 */
class TvBrowseFragment : RowsSupportFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the model to the activity shares one adapter, and the rows already in it, with
        // everything else that asks the activity's provider.
        adapter = ViewModelProviders.of(requireActivity()).get(TvBrowseViewModel::class.java).adapter
        // The clicked item must be an Item, or the cast throws; the row's collection goes along as
        // the context parent when the row is a BrowseRow that has one, otherwise null.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, row ->
            (activity as? TvHomeActivity)?.navigateToFragment(
                TvItemDetailsFragment.newInstance(ItemContext(item as Item, (row as? TvBrowseViewModel.BrowseRow)?.parent))
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tells the hosting browse fragment that this page's data is ready; with no host the call
        // is skipped.
        mainFragmentAdapter.fragmentHost?.notifyDataReady(mainFragmentAdapter)
    }
}
