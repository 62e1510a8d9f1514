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
    /**
     * Starts in search-bar mode.
     */
    private var focusSearchBar = true

    fun setFocusSearchBar(focus: Boolean) {
        focusSearchBar = focus
    }

    /**
     * The search bar's own layout gives its orb the focus as it is inflated: it is dropped here, so that
     * adding the page beside the menu does not take the focus from the menu.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Blocking descendants while the focus is cleared keeps it from moving straight to another
        // view inside this frame. The normal setting is restored right after.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        findFocus()?.clearFocus()
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
    }

    /**
     * Returns false when there is no searchBar or it refuses the focus, so the focus search can
     * move on.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean =
        if (focusSearchBar) findViewById<View>(R.id.searchBar)?.requestFocus() == true
        else super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
}
