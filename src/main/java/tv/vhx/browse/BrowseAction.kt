/*
 * Lists the requests a browse cell can send; BrowseFragment turns each one into a navigation
 * target.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * What a browse cell asks for.
 */
sealed class BrowseAction {
    class ItemSelected(val itemContext: ItemContext<Item>, val fromCell: Boolean) : BrowseAction()
    class ShowLiveEventDetails(val liveEvent: LiveEvent, val parent: ContextParent?) : BrowseAction()
    /**
     * BrowseFragment opens the same live event page for this as for ShowLiveEventDetails.
     */
    class ScheduleLiveEvent(val liveEvent: LiveEvent, val parent: ContextParent?) : BrowseAction()
}
