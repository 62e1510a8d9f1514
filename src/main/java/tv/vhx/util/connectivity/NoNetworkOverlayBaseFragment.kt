/*
 * Lets a fragment cover its root view with the no_network_overlay layout and remove that overlay
 * again.
 */
package tv.vhx.util.connectivity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.vhx.BaseFragment
import tv.vhx.R

/**
 * A screen that can cover itself with a "no connection" overlay whose retry button calls
 * onNetworkRetry.
 */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {
    /**
     * Only one overlay is added at a time: while this is set, showing again does nothing.
     */
    private var overlay: View? = null

    fun showNoNetworkOverlay() {
        // Does nothing before the view exists or when the root is not a ViewGroup.
        val root = view as? ViewGroup ?: return
        if (overlay != null) return
        overlay = LayoutInflater.from(root.context).inflate(R.layout.no_network_overlay, root, false).also {
            it.findViewById<View>(R.id.no_network_retry_button).setOnClickListener { onNetworkRetry() }
            root.addView(it)
        }
    }

    fun hideNoNetworkOverlay() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    open fun onNetworkRetry() = Unit

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the reference is dropped here, since the overlay leaves with the old view. A new
        // view can then show a fresh overlay.
        overlay = null
    }
}
