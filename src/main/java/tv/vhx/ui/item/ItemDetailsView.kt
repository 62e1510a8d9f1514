package tv.vhx.ui.item

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R
import tv.vhx.util.imaging.loadImage

/**
 * The header of an item's page: its picture, title and description.
 */
class ItemDetailsView(context: Context) : LinearLayout(context) {

    data class State(val title: String? = null, val description: String? = null, val thumbnailUrl: String? = null)

    private val thumbnail: ImageView
    private val title: TextView
    private val description: TextView

    var state = State()
        set(value) {
            field = value
            thumbnail.loadImage(value.thumbnailUrl)
            title.text = value.title
            description.text = value.description
        }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.item_detail_view, this)
        thumbnail = findViewById(R.id.item_details_thumbnail)
        title = findViewById(R.id.item_details_title)
        description = findViewById(R.id.item_details_description)
    }
}
