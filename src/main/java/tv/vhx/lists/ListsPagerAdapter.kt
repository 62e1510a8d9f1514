/*
 * Feeds a ViewPager2 with one ListPageFragment per tab, taken from an ordered, changeable list of
 * tabs that starts with My List then Offline. Item ids are the tab's ordinal, so a page keeps its
 * fragment when other tabs are added or removed, and containsItem lets the adapter drop the state
 * of removed tabs. add and remove edit the list and notify the pager. The foreground and
 * background calls find the live page fragment by its tag.
 */
package tv.vhx.lists

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import tv.vhx.BaseFragment
import tv.vhx.R

/**
 * The pages of the Lists tab: My List and Offline always, Purchases while the account has some.
 */
class ListsPagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {
    enum class Tab { MY_LIST, OFFLINE, PURCHASES }

    private val tabs = mutableListOf(Tab.MY_LIST, Tab.OFFLINE)

    override fun getItemCount() = tabs.size

    override fun createFragment(position: Int): Fragment = ListPageFragment.newInstance(tabs[position])

    override fun getItemId(position: Int) = tabs[position].ordinal.toLong()

    override fun containsItem(itemId: Long) = tabs.any { it.ordinal.toLong() == itemId }

    fun indexOf(tab: Tab): Int = tabs.indexOf(tab).takeIf { it >= 0 } ?: RecyclerView.NO_POSITION

    fun getTabAt(pos: Int): Tab? = tabs.getOrNull(pos)

    fun add(tab: Tab) {
        // A tab already shown is not added again, so the list holds no duplicates.
        if (tab in tabs) return
        tabs.add(tab)
        notifyItemInserted(tabs.size - 1)
    }

    fun remove(tab: Tab) {
        val index = tabs.indexOf(tab).takeIf { it >= 0 } ?: return
        tabs.removeAt(index)
        notifyItemRemoved(index)
    }

    fun getPageTitle(pos: Int): CharSequence? = when (getTabAt(pos)) {
        Tab.MY_LIST -> fragment.getString(R.string.lists_my_list_title)
        Tab.OFFLINE -> fragment.getString(R.string.lists_offline_title)
        Tab.PURCHASES -> fragment.getString(R.string.lists_purchases_title)
        null -> null
    }

    fun notifyEnteredOnForeground(pos: Int) {
        page(pos)?.onEnteredForeground()
    }

    fun notifyEnteredOnBackground(pos: Int) {
        page(pos)?.onEnteredBackground()
    }

    // FragmentStateAdapter adds each page under "f" and its item id.
    private fun page(pos: Int) = getTabAt(pos)?.let { fragment.childFragmentManager.findFragmentByTag("f${it.ordinal}") as? BaseFragment }
}
