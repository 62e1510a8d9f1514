/*
 * Hosts the library page inside a Leanback browse fragment and picks its content from the
 * activity-scoped TvLibraryViewModel. Each value of isEmpty swaps the child in a single frame
 * between the empty page and a rows fragment over the model's adapter. The frame's id is set in
 * code so the child transaction has a container to target. Clicking a card opens its item's
 * details with no context parent.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.ViewModelProviders
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.item.ItemContext

/**
 * The library tab: the library's rows, or TvLibraryEmptyFragment while it holds nothing.
 */
class TvLibraryFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Through this the browse fragment hosting the page is told when its view and data are ready.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)

    override fun getMainFragmentAdapter() = mainFragmentAdapter

    /**
     * A bare frame whose id the child transactions below replace into.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.tv_library_content }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val model = ViewModelProviders.of(requireActivity()).get(TvLibraryViewModel::class.java)
        // Observed with the view's lifecycle, so a newly created view gets the latest value again
        // and an old one stops getting updates.
        model.isEmpty.observe(viewLifecycleOwner) { empty ->
            val content = if (empty) TvLibraryEmptyFragment() else RowsSupportFragment().apply {
                adapter = model.adapter
                onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
                    (activity as? TvHomeActivity)?.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(item as Item)))
                }
            }
            // Lets the swap go through even after the activity has saved its state, at the cost of
            // that swap not being restored.
            childFragmentManager.beginTransaction().replace(R.id.tv_library_content, content).commitAllowingStateLoss()
        }
        // Both signals go out at once, before any content is in place, so the host can show this
        // page right away.
        mainFragmentAdapter.fragmentHost?.notifyViewCreated(mainFragmentAdapter)
        mainFragmentAdapter.fragmentHost?.notifyDataReady(mainFragmentAdapter)
    }

    /**
     * Back was pressed: the rows go back to their first one.
     */
    fun onReturn() {
        (childFragmentManager.findFragmentById(R.id.tv_library_content) as? RowsSupportFragment)?.setSelectedPosition(0, true)
    }
}
