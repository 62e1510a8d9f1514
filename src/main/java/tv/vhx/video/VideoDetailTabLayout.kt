package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

/**
 * The tabs over the video details' pager: selecting a tab turns the pager to its page, and turning
 * the pager selects the page's tab.
 */
class VideoDetailTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs) {

    private var viewPager: ViewPager2? = null

    /**
     * Each call adds another pair of listeners, so call it once per pager.
     */
    fun syncWith(viewPager: ViewPager2) {
        this.viewPager = viewPager
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The checks keep the two listeners from echoing each other: a change already
                // shown on the other side is not sent back.
                if (selectedTabPosition != position) getTabAt(position)?.select()
            }
        })
        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                if (viewPager.currentItem != tab.position) viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: Tab) = Unit
            override fun onTabReselected(tab: Tab) = Unit
        })
    }

    /**
     * One tab per detail tab, the one at [positionToSelect] selected (the first when there is no
     * such tab).
     */
    fun configureTabs(detailTabs: List<VideoDetailTab>, positionToSelect: Int) {
        // Out-of-range positions, such as -1, fall back to 0. An empty list adds no tab.
        val selected = positionToSelect.takeIf { it in detailTabs.indices } ?: 0
        removeAllTabs()
        // Tabs are added in list order, so tab indices match pager positions.
        detailTabs.forEachIndexed { index, tab -> addTab(newTab().setText(tab.title), index == selected) }
    }
}
