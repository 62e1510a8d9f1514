/*
 * Delegates to a ClassPresenterSelector that maps the overview row class to a full-width details
 * presenter and ListRow to a shadowless row presenter. No other row type is registered there. The
 * description presenter fills the title, subtitle and body from the bound Item.
 */
package tv.vhx.tv.details.presenter

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedCount
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.presenter.NoShadowListRowPresenter

/**
 * Presents an item's details row, whose action clicks go to [actionListener], and its rows of items.
 * A collection kind starts with its rows half shown.
 */
class ItemDetailsPresenterSelector(actionListener: OnActionClickedListener, isCollectionKind: Boolean) : PresenterSelector() {
    private val selector = ClassPresenterSelector().apply {
        addClassPresenter(ItemDetailsOverviewRow::class.java, FullWidthDetailsOverviewRowPresenter(DescriptionPresenter()).apply {
            onActionClickedListener = actionListener
            // STATE_HALF starts the details row at half height, so more of the rows below show at
            // first.
            initialState = if (isCollectionKind) FullWidthDetailsOverviewRowPresenter.STATE_HALF else FullWidthDetailsOverviewRowPresenter.STATE_FULL
        })
        addClassPresenter(ListRow::class.java, NoShadowListRowPresenter())
    }

    override fun getPresenter(item: Any?): Presenter = selector.getPresenter(item)

    /**
     * Lists the two presenters registered above.
     */
    override fun getPresenters(): Array<Presenter> = selector.presenters

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any) {
            // Anything that is not an Item leaves the views untouched.
            val detailsItem = item as? Item ?: return
            vh.title.text = detailsItem.title
            // A video's subtitle is its formatted duration and a collection's is its formatted
            // count. Any other item, or a video without a duration, gets null.
            vh.subtitle.text = (detailsItem as? Video)?.duration?.getFormattedSuffixed() ?: (detailsItem as? Collection)?.getFormattedCount()
            vh.body.text = detailsItem.getDescriptionPlainText()
        }
    }
}
