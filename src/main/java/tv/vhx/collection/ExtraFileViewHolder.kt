/*
 * Binds a product's extra file to a row: its title, the product id as the view's tag, and a click
 * that calls onSelected.
 */
package tv.vhx.collection

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.ExtraFile

/**
 * A row for a product's extra file; a tap selects it.
 */
class ExtraFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.extra_file_title)

    fun bind(extraFile: ExtraFile, productId: Long, onSelected: () -> Unit) {
        title.text = extraFile.title
        // Each bind replaces both the tag and the click listener.
        itemView.tag = productId
        itemView.setOnClickListener { onSelected() }
    }
}
