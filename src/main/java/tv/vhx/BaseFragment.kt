package tv.vhx

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * Base of the app's screens: reports its analytics screen when it comes to the front, and may
 * take the Back press.
 */
abstract class BaseFragment : Fragment() {

    open fun getScreen(): Screen = Screen.NONE

    val homeActivity: HomeActivity?
        get() = activity as? HomeActivity

    override fun onResume() {
        super.onResume()
        getScreen().takeIf { it != Screen.NONE }?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    /**
     * True when the fragment handled Back itself.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * The screen's tab came to the front, or went behind another.
     */
    open fun onEnteredForeground() = Unit

    open fun onEnteredBackground() = Unit

    /** Tabs and the screens over them are shown and hidden as they come to the front or go behind. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onEnteredBackground() else onEnteredForeground()
    }

    open fun onTabBarHeightChanged() = Unit

    fun inflate(inflater: LayoutInflater, @LayoutRes layout: Int, container: ViewGroup?): View? =
        inflater.inflate(layout, container, false)

    /**
     * A view of this screen, else of its host activity (such as the action bar's tabs).
     */
    fun <T : View?> findViewById(@IdRes id: Int): T? = view?.findViewById<View>(id) as T? ?: activity?.findViewById<View>(id) as T?
}
