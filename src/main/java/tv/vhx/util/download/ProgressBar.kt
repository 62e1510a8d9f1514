package tv.vhx.util.download

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.annotation.ColorInt

/**
 * Draws the progress in [color], so that it shows whatever the theme's colors.
 */
fun ProgressBar.enforceProgressIsVisible(@ColorInt color: Int) {
    // Tints both the indeterminate spinner and the determinate bar.
    indeterminateTintList = ColorStateList.valueOf(color)
    progressTintList = ColorStateList.valueOf(color)
}
