package tv.vhx.tv.home.search.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import tv.vhx.R

/**
 * The search page's frame: in search-bar mode, focus entering it goes to the search bar.
 */
class SearchFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var focusSearchBar = true

    fun setFocusSearchBar(focus: Boolean) {
        focusSearchBar = focus
        if (focus) findViewById<View>(R.id.searchBar)?.requestFocus()
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean =
        if (focusSearchBar) findViewById<View>(R.id.searchBar)?.requestFocus() == true
        else super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
}
