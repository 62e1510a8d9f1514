/*
 * Builds the bottom tab bar in code: one equal-width cell per enum entry, each with a label and a
 * small round badge. The state is kept in selectedTabItem and the badges set, which outlive the
 * views. tabViews holds the current views and is cleared when the view is destroyed. Every change
 * to the selection or the badges calls updateTabs, which repaints all tabs from that state.
 * Without a view the map is empty and the repaint does nothing. A label click goes through
 * selectTabItem, which also tells the listener.
 */
package tv.vhx.home

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * The bottom tab bar: Browse, Search, Lists and Profile, each tab with its notification badge.
 */
class HomeTabBarFragment : Fragment() {

    /**
     * The order of the entries sets the order of the tabs from left to right.
     */
    enum class HomeTabBarItem(@StringRes val title: Int) {
        BROWSE(R.string.home_tab_browse),
        SEARCH(R.string.home_tab_search),
        LISTS(R.string.home_tab_lists),
        PROFILE(R.string.home_tab_profile);

        companion object {
            /**
             * Matches the constant name exactly, so "LISTS" is found but "Lists" gives null.
             */
            fun findByName(name: String): HomeTabBarItem? = values().firstOrNull { it.name == name }
        }
    }

    var selectedTabItem: HomeTabBarItem? = null
        private set

    private var onTabSelected: ((HomeTabBarItem) -> Unit)? = null
    private val badges = mutableSetOf<HomeTabBarItem>()
    private val tabViews = mutableMapOf<HomeTabBarItem, Pair<TextView, View>>()

    fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
        onTabSelected = listener
    }

    /**
     * Selects the tab and tells the listener, also when the tab was selected already.
     */
    fun selectTabItem(item: HomeTabBarItem) {
        // The state is set and painted before the listener runs, so the listener sees the new
        // selection.
        selectedTabItem = item
        updateTabs()
        onTabSelected?.invoke(item)
    }

    fun showNotificationBadge(item: HomeTabBarItem) {
        badges.add(item)
        updateTabs()
    }

    fun hideNotificationBadge(item: HomeTabBarItem) {
        badges.remove(item)
        updateTabs()
    }

    fun isNotificationBadgeVisible(item: HomeTabBarItem) = item in badges

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.tab_bar_background))
        }
        HomeTabBarItem.values().forEach { item ->
            val label = TextView(context).apply {
                setText(item.title)
                gravity = Gravity.CENTER
                setOnClickListener { selectTabItem(item) }
            }
            val badge = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(context, R.color.tab_badge))
                }
            }
            // 8 dp in pixels; at density 2.0 it is 16 px. That one size also sets the badge's top
            // margin and, doubled, its end margin.
            val size = (8 * resources.displayMetrics.density).toInt()
            bar.addView(FrameLayout(context).apply {
                addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Margins of (0, size, 2·size, 0) place the dot near the cell's top-end corner.
                addView(badge, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply { setMargins(0, size, size * 2, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            tabViews[item] = label to badge
        }
        return bar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Paints any selection or badges set before the view existed.
        updateTabs()
    }

    override fun onDestroyView() {
        // Clearing the map keeps later updateTabs calls off the views of a destroyed layout.
        tabViews.clear()
        super.onDestroyView()
    }

    private fun updateTabs() {
        tabViews.forEach { (item, views) ->
            val color = if (item == selectedTabItem) R.color.tab_selected else R.color.tab_unselected
            views.first.setTextColor(ContextCompat.getColor(views.first.context, color))
            views.first.isSelected = item == selectedTabItem
            // A badge shows only while its tab is in the set, whether or not the tab is selected.
            views.second.visibility = if (item in badges) View.VISIBLE else View.GONE
        }
    }
}
