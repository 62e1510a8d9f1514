package tv.vhx.util.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps [view] clear of the display cutout and the status bar by its margins' worth of padding.
 */
class ViewCutoutInsetListener(private val view: View) : OnApplyWindowInsetsListener {
    /**
     * Padding as first set. Each insets pass adds to this rather than to the padding of the last
     * pass.
     */
    private val basePadding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight)

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.statusBars())
        // Bottom padding is left as it stands.
        view.setPadding(basePadding[0] + cutout.left, basePadding[1] + cutout.top, basePadding[2] + cutout.right, view.paddingBottom)
        // Returned unconsumed, so child views still receive the insets.
        return insets
    }
}
