package tv.vhx.tv.presenter

// Throw-away placeholder for helper tv2's CardPresenter, so branch tv1 compiles and shows its rows;
// deleted at merge.

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.valrebex.player.ott.models.Item

class CardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ImageCardView(parent.context).apply { isFocusable = true; setMainImageDimensions(313, 176) })

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        (viewHolder.view as ImageCardView).titleText = (item as? Item)?.title
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}
