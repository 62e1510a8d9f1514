package tv.vhx.util

import tv.vhx.R
import android.content.pm.PackageManager
import android.content.res.Configuration
import tv.vhx.VHXApplication

object Device {
    enum class Type { PHONE, TABLET, TV }

    /**
     * TVs are told by the leanback feature or the television UI mode, tablets by the smallest
     * width of 600 dp.
     */
    val type: Type
        get() = when {
            // The leanback feature is checked first and wins over the checks below.
            VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> Type.TV
            // The mask keeps only the UI mode type bits, leaving out the night mode bits.
            VHXApplication.context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
            // A smallest width of 600 dp or more is a tablet in either orientation.
            VHXApplication.context.resources.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }

    /**
     * One of the Configuration.ORIENTATION_ values.
     */
    val orientation: Int get() = VHXApplication.context.resources.configuration.orientation

    /**
     * The height of the tab bar, the app's bottom bar, in pixels.
     */
    @get:JvmName("actionBarHeight")
    val actionBarHeight: Int get() = VHXApplication.res.getDimensionPixelSize(R.dimen.tab_bar_height)

    /**
     * Returns the same value as the property. The JvmName on the property's getter keeps the two
     * from clashing on the JVM.
     */
    fun getActionBarHeight(): Int = actionBarHeight

    fun isTv(): Boolean = type == Type.TV

    fun isTablet(): Boolean = type == Type.TABLET

    fun isPhone(): Boolean = type == Type.PHONE

    /** Phones and tablets: the touch UI. */
    fun isMobile(): Boolean = !isTv()

    /**
     * The shorter side of the screen, in pixels.
     */
    fun getSmallerScreenDimension(): Int =
        VHXApplication.context.resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    /**
     * Checks the vendor feature string only. Fire TVs that also report leanback are TVs for type
     * as well.
     */
    fun isFireTv(): Boolean = VHXApplication.context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}
