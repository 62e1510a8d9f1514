package tv.vhx.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.extension.debugLog

/**
 * A vertical LinearLayoutManager that logs, rather than crashes on, the inconsistency RecyclerView
 * reports when its adapter changed between a change notice and the layout.
 */
class SafeLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            debugLog(this, "Inconsistent adapter during layout", e)
        }
    }
}
