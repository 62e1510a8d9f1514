package tv.vhx.util.connectivity

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.vhx.R

/**
 * An overlay that tells that the content could not be loaded, with a retry button that turns into
 * a spinner while the retry runs.
 */
class NetworkErrorView(context: Context) : FrameLayout(context) {

    private val retryButton: View
    private val progressBar: View

    init {
        View.inflate(context, R.layout.view_network_error, this)
        retryButton = findViewById(R.id.network_error_retry_button)
        progressBar = findViewById(R.id.network_error_progress_bar)
        // Keeps touches from reaching the content below.
        isClickable = true
    }

    fun showOnContainer(container: ViewGroup) {
        // Covers the whole container. The view must not already have a parent; call dismiss first.
        container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setOnRetryButtonListener(listener: () -> Unit) {
        retryButton.setOnClickListener { listener() }
    }

    fun startLoading() {
        // INVISIBLE keeps the button's space, so the layout does not shift while the spinner
        // shows.
        retryButton.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
    }

    fun stopLoading() {
        retryButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * Does nothing when the view is not in a container.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
