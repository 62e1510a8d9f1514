package tv.vhx

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen

/**
 * Base of the app's screens: reports its analytics screen when it comes to the front, and may
 * take the Back press.
 */
abstract class BaseFragment : Fragment() {

    open fun getScreen(): Screen = Screen.NONE

    override fun onResume() {
        super.onResume()
        getScreen().takeIf { it != Screen.NONE }?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    /**
     * True when the fragment handled Back itself.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * The home screen's tab bar changed height, as when the Cast mini controller shows.
     */
    open fun onTabBarHeightChanged() {}

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)
}
