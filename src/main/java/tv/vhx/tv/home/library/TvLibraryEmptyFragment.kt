package tv.vhx.tv.home.library

import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV library's page while it holds nothing.
 */
class TvLibraryEmptyFragment : StepFragment() {
    /**
     * Only a title and a description; the page offers no action.
     */
    override fun createContentView(container: ViewGroup?) {
        setTitle(R.string.tv_library_empty_title_text)
        setDescription(R.string.tv_library_empty_description_text)
    }
}
