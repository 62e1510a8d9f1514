package tv.vhx.tv.details

// Throw-away placeholder for helper tv2's TvItemDetailsFragment, so branch tv1 compiles; deleted at merge.

import androidx.fragment.app.Fragment
import androidx.core.os.bundleOf
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvItemDetailsFragment : Fragment() {
    companion object {
        const val ITEM = "TvItemDetailsFragment.Item"

        fun newInstance(itemContext: ItemContext<*>): TvItemDetailsFragment =
            TvItemDetailsFragment().apply { arguments = bundleOf().also { FragmentBundleHelper.putItemContext(it, ITEM, itemContext) } }

        fun newInstanceForDeepLink(collectionId: Long, videoId: Long, contextParent: ContextParent? = null): TvItemDetailsFragment =
            TvItemDetailsFragment().apply { arguments = bundleOf("video.id" to videoId, "collection.id" to collectionId) }
    }
}
