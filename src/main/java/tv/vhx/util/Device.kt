package tv.vhx.util

import android.content.pm.PackageManager
import android.content.res.Configuration
import tv.vhx.VHXApplication

object Device {
    enum class Type { PHONE, TABLET, TV }

    /**
     * TVs are told by the leanback feature, tablets by the smallest width of 600 dp.
     */
    val type: Type
        get() = when {
            VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> Type.TV
            VHXApplication.res.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }

    fun isFireTv(): Boolean = VHXApplication.context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}
