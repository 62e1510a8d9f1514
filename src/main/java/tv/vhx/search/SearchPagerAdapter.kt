/*
 * Builds two pages as RecyclerViews on demand: the first bound to the video adapter, the second to
 * the collection adapter. Both adapters are created once and kept for the pager's life. Each page
 * reports a drag through onScroll. The page object is the view itself, so isViewFromObject
 * compares identity and destroyItem removes that view.
 */
package tv.vhx.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder.ListItemAction
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The two result tabs: videos, then collections. Scrolling a list calls onScroll.
 */
class SearchPagerAdapter(listener: (ListItemAction) -> Unit, private val onScroll: () -> Unit) : PagerAdapter() {
    /**
     * Held as fields so results can be submitted to them even while their page is not
     * instantiated.
     */
    val videoAdapter = SearchAdapter<Video>(listener)
    val collectionAdapter = SearchAdapter<Collection>(listener)

    override fun getCount() = 2

    override fun getPageTitle(position: Int): CharSequence = VHXApplication.getString(
        if (position == VIDEOS_PAGE) R.string.search_videos_tab_title else R.string.search_collections_tab_title
    )

    override fun instantiateItem(container: ViewGroup, position: Int): Any = RecyclerView(container.context).also {
        it.layoutManager = SafeLinearLayoutManager(container.context)
        it.adapter = if (position == VIDEOS_PAGE) videoAdapter else collectionAdapter
        it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the start of a user drag triggers the callback, not settling or idle
                // states.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) onScroll()
            }
        })
        container.addView(it)
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)

    override fun isViewFromObject(view: View, page: Any) = view === page

    // Pages are built anew on notifyDataSetChanged, as after a configuration change.
    override fun getItemPosition(page: Any) = POSITION_NONE

    private companion object {
        // SearchFragment's VIDEOS_TAB
        const val VIDEOS_PAGE = 0
    }
}
