package tv.vhx.navigation

import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import tv.vhx.tvod.TvodDetailsFragment

/**
 * The host activity's navigation.
 */
interface NavigationController {
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, overrideAnimations: IntArray? = null)

    /**
     * Starts the intent once it is resolved, as a file to open.
     */
    fun navigateToAsyncIntent(asyncIntent: Single<Intent>)

    fun showDialog(dialog: DialogFragment)

    /**
     * Opens the target's screen; the hosts handle the targets whose screens they hold.
     */
    fun navigateTo(target: NavigationTarget) {
        if (target is NavigationTarget.Product) navigateToFragment(TvodDetailsFragment.newInstance(target.productId), target.productId.toString())
    }
}
