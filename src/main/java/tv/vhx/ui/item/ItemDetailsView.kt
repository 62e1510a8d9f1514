/*
 * Inflates a vertical layout that holds a header, a call-to-action container and a description,
 * and passes each assigned state down to those three children. The header and the buttons are
 * hidden when their part of the state is null, but the description is always rendered. Metadata
 * taps in the description come back as actions through the state's callback.
 */
package tv.vhx.ui.item

import android.content.Context
import android.widget.LinearLayout
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.description.ItemDescriptionView
import tv.vhx.ui.item.header.ItemHeaderView

/**
 * The details of an item: its header, its call-to-action buttons and its description; the header
 * and the buttons show only when the state has them.
 */
class ItemDetailsView(context: Context) : LinearLayout(context) {

    data class State(
        val headerState: ItemHeaderView.State? = null,
        val descriptionViewState: ItemDescriptionView.State = ItemDescriptionView.State(),
        val descriptionExpanded: Boolean = false,
        val onItemDetailsViewAction: (Action) -> Unit = {},
        val callToActionContainerState: CallToActionContainer.State? = null
    ) {
        sealed class Action {
            class MetadataSelected(val searchableMetadata: SearchableMetadata) : Action()
        }
    }

    private val header: ItemHeaderView
    private val callToActions: CallToActionContainer
    private val description: ItemDescriptionView

    var state = State()
        set(value) {
            field = value
            // A null header state only hides the header, which keeps whatever it last rendered.
            header.visibility = if (value.headerState == null) GONE else VISIBLE
            value.headerState?.let { header.state = it }
            callToActions.visibility = if (value.callToActionContainerState == null) GONE else VISIBLE
            value.callToActionContainerState?.let { callToActions.render(it) }
            // This is wrapped again on each assignment so that taps reach the callback of the
            // latest state.
            description.onMetadataSelected = { value.onItemDetailsViewAction(State.Action.MetadataSelected(it)) }
            description.state = value.descriptionViewState
        }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.item_detail_view, this)
        header = findViewById(R.id.item_details_header)
        callToActions = findViewById(R.id.item_details_call_to_actions)
        description = findViewById(R.id.item_details_description)
        // This must come after the findViewById calls, because the setter touches all three
        // children. It starts with the header and the buttons hidden.
        state = State()
    }
}
