package tv.vhx.util.ui.theme

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

object ThemeManager {

    /**
     * Black on light backgrounds, white on dark ones.
     */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int =
        if (ColorUtils.calculateLuminance(backgroundColor) > 0.5) Color.BLACK else Color.WHITE
}
