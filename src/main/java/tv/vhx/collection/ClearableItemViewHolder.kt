package tv.vhx.collection

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder that can be reset to a blank cell before it is recycled.
 */
abstract class ClearableItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun clear()
}
