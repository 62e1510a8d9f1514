/*
 * Resolves colors and drawables for views from resources and the current theme: the placeholder
 * image, a text color that contrasts with a background, attribute lookups, and tinted drawables.
 */
package tv.vhx.util.ui.theme

import tv.vhx.R
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat

object ThemeManager {
    fun getPlaceholderDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.image_placeholder)

    /**
     * Black on light backgrounds, white on dark ones.
     */
    @ColorInt
    fun getTextColor(@ColorInt background: Int): Int =
        if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE

    /**
     * The true flag makes resolveAttribute follow references, so data holds the final color value.
     */
    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int =
        TypedValue().also { context.theme.resolveAttribute(attr, it, true) }.data

    /**
     * The drawable resource the theme attribute points at.
     */
    @DrawableRes
    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Int =
        TypedValue().also { context.theme.resolveAttribute(attr, it, true) }.resourceId

    /**
     * mutate gives this drawable its own state, so the tint does not reach other drawables loaded
     * from the same resource; wrap lets DrawableCompat apply the tint.
     */
    fun getTintedDrawable(context: Context, @DrawableRes drawableRes: Int, @ColorInt color: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableRes)?.mutate()?.let { drawable ->
            DrawableCompat.wrap(drawable).also { DrawableCompat.setTint(it, color) }
        }
}
