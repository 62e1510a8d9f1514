/*
 * Shows query strings, each in a code-built row with the text and a clear button, and reports taps
 * to one listener as a sealed result. The owner replaces the whole list with setData or edits it
 * by position with add and remove, each notifying the exact change. Until setListener is called,
 * taps go to a no-op.
 */
package tv.vhx.search

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * The recent searches: a tap runs one again, its clear button forgets it.
 */
class SearchSuggestionAdapter(private val context: Context) : RecyclerView.Adapter<SearchSuggestionAdapter.Holder>() {
    sealed class SuggestionSelectedResult {
        class OnRecentSelected(val text: String) : SuggestionSelectedResult()
        /**
         * Carries the row position so the owner can pass it to remove.
         */
        class OnRecentCleared(val text: String, val position: Int) : SuggestionSelectedResult()
    }

    private val items = mutableListOf<String>()
    private var listener: (SuggestionSelectedResult) -> Unit = {}

    fun setListener(listener: (SuggestionSelectedResult) -> Unit) {
        this.listener = listener
    }

    fun setData(items: List<String>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun add(text: String, position: Int) {
        items.add(position, text)
        notifyItemInserted(position)
    }

    fun remove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LinearLayout(context))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(row: LinearLayout) : RecyclerView.ViewHolder(row) {
        // Views are created per holder and added once in init; bind only updates the text and the
        // listeners.
        private val text = TextView(context).apply { setPadding(32, 24, 32, 24) }
        private val clear = TextView(context).apply { setText(R.string.search_clear_recent_button); setPadding(32, 24, 32, 24) }

        init {
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(clear)
        }

        fun bind(query: String) {
            text.text = query
            itemView.setOnClickListener { listener(SuggestionSelectedResult.OnRecentSelected(query)) }
            // The position is read at tap time, not at bind time, so it stays correct after rows
            // above are inserted or removed.
            clear.setOnClickListener { listener(SuggestionSelectedResult.OnRecentCleared(query, bindingAdapterPosition)) }
        }
    }
}
