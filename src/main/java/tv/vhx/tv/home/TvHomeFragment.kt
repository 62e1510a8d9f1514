/*
 * Fills the browse fragment's header list with four page rows whose header ids are the TAB
 * constants. It registers a factory that builds the screen for the chosen row from that id.
 * setSelectedTab looks rows up by the same ids, so they must stay unique and match the factory's
 * cases.
 */
package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import tv.vhx.R
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment

/**
 * The TV home: a side menu of the tabs, each showing its screen beside it.
 */
class TvHomeFragment : BrowseSupportFragment() {
    companion object {
        const val TAB_EXPLORE = 0L
        const val TAB_SEARCH = 1L
        const val TAB_LIBRARY = 2L
        const val TAB_SETTINGS = 3L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the side menu of headers.
        headersState = HEADERS_ENABLED
        // TvHomeActivity reopens the menu on Back itself.
        isHeadersTransitionOnBackEnabled = false
        mainFragmentRegistry.registerFragment(PageRow::class.java, object : FragmentFactory<Fragment>() {
            // Any id not matched, TAB_EXPLORE included, gets the browse screen.
            override fun createFragment(row: Any?): Fragment = when ((row as PageRow).id) {
                TAB_SEARCH -> TvSearchFragment()
                TAB_LIBRARY -> TvLibraryFragment()
                TAB_SETTINGS -> TvSettingsFragment()
                else -> TvBrowseFragment()
            }
        })
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            add(PageRow(HeaderItem(TAB_EXPLORE, getString(R.string.tv_tab_explore))))
            add(PageRow(HeaderItem(TAB_SEARCH, getString(R.string.tv_tab_search))))
            add(PageRow(HeaderItem(TAB_LIBRARY, getString(R.string.tv_tab_library))))
            add(PageRow(HeaderItem(TAB_SETTINGS, getString(R.string.tv_tab_settings))))
        }
    }

    /**
     * Shows the tab with this id; returns its position, or -1 when there is none.
     */
    fun setSelectedTab(tabId: Long): Int {
        // Scans the rows in order and takes the first whose id matches. E.g. TAB_LIBRARY is at
        // position 2, since the rows are added in id order.
        val position = (0 until adapter.size()).firstOrNull { (adapter.get(it) as PageRow).id == tabId } ?: return -1
        selectedPosition = position
        return position
    }
}
