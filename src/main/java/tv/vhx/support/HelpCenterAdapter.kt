/*
 * Flattens the sections into one row list, each section followed by its articles, and picks a
 * row's type from its element's class. Section rows are made bold once, when their holder is
 * created. Article rows get a click handler that passes the article id.
 */
package tv.vhx.support

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import zendesk.support.Article
import zendesk.support.Section

/**
 * Each section's title, followed by its articles; an article opens on click.
 */
class HelpCenterAdapter(
    sections: List<Section>,
    private val onArticleClick: (articleId: Long) -> Unit
) : RecyclerView.Adapter<HelpCenterAdapter.RowHolder>() {

    private val rows: List<Any> = sections.flatMap { listOf(it) + it.articles }

    class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position] is Section) SECTION else ARTICLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_help_center, parent, false) as TextView
        if (viewType == SECTION) view.setTypeface(view.typeface, Typeface.BOLD)
        return RowHolder(view)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (val row = rows[position]) {
            is Section -> holder.textView.text = row.title
            is Article -> {
                holder.textView.text = row.title
                // Only article rows get a listener. Holders are split by view type, so a section
                // row never inherits a listener from a recycled article row.
                holder.textView.setOnClickListener { onArticleClick(row.id) }
            }
        }
    }

    companion object {
        private const val SECTION = 0
        private const val ARTICLE = 1
    }
}
