package tv.vhx.tv.utils

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/**
 * An array adapter whose items are all [T].
 */
class TypedArrayAdapter<T>(presenter: Presenter) : ArrayObjectAdapter(presenter) {
    /**
     * A read-only view of the adapter's items, each taken to be a T.
     */
    val items: List<T>
        get() = unmodifiableList()
}
