package tv.vhx.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list that survives an adapter changed under a running layout: the layout is dropped
 * and done again with the next change instead of crashing.
 */
class SafeLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The adapter's data changed without its notification reaching the list yet.
        }
    }
}
