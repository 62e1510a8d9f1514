package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet listing a comment's options, as rows of the adapter it is given.
 */
class CommentsOptionsDialogFragment : BottomSheetDialogFragment() {
    /**
     * Read once in onCreateView. It must be set before the view is created, because a later set
     * does not reach the list.
     */
    var adapter: RecyclerView.Adapter<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = adapter
        }
}
