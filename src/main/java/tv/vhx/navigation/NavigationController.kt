package tv.vhx.navigation

import androidx.fragment.app.Fragment
import tv.vhx.tvod.TvodDetailsFragment

/**
 * The host activity's navigation.
 */
interface NavigationController {
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null)

    /**
     * Opens the target's screen; the hosts handle the targets whose screens they hold.
     */
    fun navigateTo(target: NavigationTarget) {
        if (target is NavigationTarget.Product) navigateToFragment(TvodDetailsFragment.newInstance(target.productId), target.productId.toString())
    }
}
