/*
 * Draws Item objects as image cards and provides the helpers that turn item lists into Leanback
 * rows of such cards. cardRows drops empty lists before it numbers them, so header ids follow the
 * rows actually shown: of three lists with the second one empty, the rows get ids 0 and 1.
 */
package tv.vhx.tv.presenter

import android.view.ContextThemeWrapper
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.util.imaging.loadImage

/**
 * A card with an item's 16:9 thumbnail and title.
 */
class CardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // The Leanback theme wrapper gives the card Leanback's style whatever the host's theme is.
        val card = ImageCardView(ContextThemeWrapper(parent.context, R.style.Theme_Leanback)).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val width = resources.getDimensionPixelSize(R.dimen.tv_card_width)
            // Height follows width at 16:9 with integer division: 320 px wide gives 180 px.
            setMainImageDimensions(width, width * 9 / 16)
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        // Anything that is not an Item leaves the card as it was.
        val cardItem = item as? Item ?: return
        card.titleText = cardItem.title
        // Loads the item's list thumbnail into the card through the app's image loader.
        card.mainImageView.loadImage(cardItem.getListThumbnailOrBlank())
    }

    /**
     * Dropping the image on unbind lets a recycled card start with no picture.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}

/** The [items] as cards, for a row. */
fun cards(items: List<Item>) = ArrayObjectAdapter(CardPresenter()).apply { addAll(0, items) }

/** A row of cards under its title for each of [lists] that holds anything, in order. */
fun cardRows(vararg lists: Pair<Int, List<Item>>): List<ListRow> = lists.filter { it.second.isNotEmpty() }
    .mapIndexed { index, (title, items) -> ListRow(HeaderItem(index.toLong(), VHXApplication.getString(title)), cards(items)) }
