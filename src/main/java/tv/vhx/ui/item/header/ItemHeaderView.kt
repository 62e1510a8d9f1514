/*
 * Renders a vertical header of thumbnail, title, reference line and options button from its state,
 * applying every field again on each assignment. The thumbnail, the options button and the
 * reference line are each hidden when the state lacks them. Taps on the reference or on the
 * options button come back as actions through the state's onAction.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.util.imaging.loadImage

/**
 * The head of an item's details: thumbnail, title, the series, season or live event it belongs to,
 * and the button of the item's options.
 */
class ItemHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    data class State(
        val title: String = "",
        val thumbnail: String? = null,
        val reference: ItemReference? = null,
        val showsOptions: Boolean = false,
        val onAction: (Action) -> Unit = {}
    ) {
        sealed class Action {
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            class ItemReferenceSelected(val reference: ItemReference) : Action()
            object OptionsSelected : Action()
        }

        /** What the item is part of, by the id its screen opens with, and its name. */
        sealed class ItemReference(val id: Long, val name: String) {
            class Series(id: Long, name: String) : ItemReference(id, name)
            class Season(id: Long, name: String) : ItemReference(id, name)
            class LiveEvent(id: Long, name: String) : ItemReference(id, name)
        }
    }

    private val thumbnail: ImageView
    private val title: TextView
    private val reference: TextView
    private val options: ImageView

    var state = State()
        set(value) {
            field = value
            thumbnail.isVisible = value.thumbnail != null
            // When the thumbnail is null the view is only hidden; the image loaded before is not
            // cleared.
            value.thumbnail?.let { thumbnail.loadImage(it) }
            title.text = value.title
            options.isVisible = value.showsOptions
            reference.isVisible = value.reference != null
            reference.text = value.reference?.name
            // This listener is replaced on each assignment, and it emits nothing when the state
            // has no reference.
            reference.setOnClickListener { value.reference?.let { value.onAction(State.Action.ItemReferenceSelected(it)) } }
        }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.item_header_view, this)
        thumbnail = findViewById(R.id.item_header_thumbnail)
        title = findViewById(R.id.item_header_title)
        reference = findViewById(R.id.item_header_reference)
        options = findViewById(R.id.item_header_options)
        // This is set once here and reads the current state at tap time, so it always uses the
        // latest onAction.
        options.setOnClickListener { state.onAction(State.Action.OptionsSelected) }
        // This runs the setter after the views are found, so the header starts with only its empty
        // title visible.
        state = State()
    }
}
