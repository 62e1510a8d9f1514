package tv.vhx.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.extension.debugLog

/**
 * A LinearLayoutManager that skips a layout pass when the adapter's data changed under it
 * (RecyclerView's "Inconsistency detected") instead of crashing; the next pass lays out the new data.
 */
class SafeLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // Only IndexOutOfBoundsException is caught. Any other exception still propagates.
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The pass is skipped and the children stay as they were until the next layout.
            debugLog(this, "Layout skipped: ${e.message}")
        }
    }
}
