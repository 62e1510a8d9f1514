/*
 * Declares the action types the details row shows; their Action ids tell them apart.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.item.action.CallToAction

/**
 * The details row of an item, with its action buttons.
 */
class ItemDetailsOverviewRow(item: Item) : DetailsOverviewRow(item) {

    sealed class ItemAction(id: Long, label: String) : Action(id, label) {
        /**
         * A call to action's id is its index in the list, so up to 100 of them stay below the
         * fixed ids 100 to 103.
         */
        class TvCallToAction(val callToAction: CallToAction, index: Int) : ItemAction(index.toLong(), callToAction.label)
        class StartOver : ItemAction(100, VHXApplication.getString(R.string.tv_details_start_over_action))
        class Trailer : ItemAction(101, VHXApplication.getString(R.string.tv_details_trailer_action))
        /**
         * The label is fixed at construction from the state passed in.
         */
        class MyList(isOnMyList: Boolean) : ItemAction(
            102,
            VHXApplication.getString(if (isOnMyList) R.string.tv_details_remove_from_my_list_action else R.string.tv_details_add_to_my_list_action)
        )
        class Metadata : ItemAction(103, VHXApplication.getString(R.string.tv_details_metadata_action))
    }
}
