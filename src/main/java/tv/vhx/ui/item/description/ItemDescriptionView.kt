/*
 * Shows a description cut to three lines unless the state marks it expanded, with a more/less
 * toggle, and below it cast, crew and tag entries that are rebuilt on every state. The view never
 * flips its own expansion: the toggle only calls the state's onExpanded or onCollapsed, so the
 * owner must assign a new state with the flag changed. Tapping an entry passes it to
 * onMetadataSelected.
 */
package tv.vhx.ui.item.description

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.R

/**
 * An item's description, cut to a few lines until expanded, then its cast, crew and tags, each of
 * which searches the catalogue when tapped.
 */
class ItemDescriptionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    data class State(
        val description: CharSequence = "",
        val descriptionExpanded: Boolean = false,
        val tags: List<Tag> = emptyList(),
        val casting: List<CastMember> = emptyList(),
        val crew: List<CrewMember> = emptyList(),
        val onExpanded: () -> Unit = {},
        val onCollapsed: () -> Unit = {}
    )

    private val description: TextView
    private val toggle: TextView
    private val metadata: LinearLayout

    /**
     * This is read at tap time, so it may be set before or after the state. While it is null, taps
     * on entries do nothing.
     */
    var onMetadataSelected: ((SearchableMetadata) -> Unit)? = null

    var state = State()
        set(value) {
            field = value
            description.text = value.description
            description.maxLines = if (value.descriptionExpanded) Int.MAX_VALUE else COLLAPSED_LINES
            toggle.setText(if (value.descriptionExpanded) R.string.item_details_description_less_text else R.string.item_details_description_more_text)
            // The listener captures this state, so it reports the opposite of the flag the view
            // was rendered with.
            toggle.setOnClickListener { if (value.descriptionExpanded) value.onCollapsed() else value.onExpanded() }
            // The metadata is cleared first so that each assignment rebuilds it instead of
            // appending to the previous entries.
            metadata.removeAllViews()
            // Sections go cast, then crew, then tags, and empty lists are dropped. For example,
            // two cast members with no crew or tags give one title followed by two entries.
            listOf(
                R.string.item_details_cast_title_text to value.casting,
                R.string.item_details_crew_title_text to value.crew,
                R.string.item_details_tags_title_text to value.tags
            ).filter { it.second.isNotEmpty() }.forEach { (title, entries) ->
                metadata.addView(TextView(context).apply { setText(title) })
                entries.forEach { entry ->
                    metadata.addView(TextView(context).apply {
                        text = entry.queryValue
                        setPadding(PADDING, PADDING, PADDING, PADDING)
                        setOnClickListener { onMetadataSelected?.invoke(entry) }
                    })
                }
            }
        }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.item_description_view, this)
        description = findViewById(R.id.item_description_text)
        toggle = findViewById(R.id.item_description_toggle)
        metadata = findViewById(R.id.item_description_metadata)
        state = State()
    }

    private companion object {
        const val COLLAPSED_LINES = 3
        const val PADDING = 8
    }
}
