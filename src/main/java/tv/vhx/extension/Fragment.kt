package tv.vhx.extension

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.tv.TvErrorFragment

/**
 * The tag a fragment is added and stacked under: its class name.
 */
val Fragment.stackTag: String
    get() = javaClass.name

/**
 * A view of the fragment's current view, looked up at each read, so it is never one of a view
 * that was destroyed; null while there is no view.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View?> Fragment.lazyBind(@IdRes id: Int): Lazy<T> = object : Lazy<T> {
    // The cast is unchecked: a missing view or id yields null even for a non-null T.
    override val value: T get() = view?.findViewById<View>(id) as T
    // Tells whether a view exists now, not whether value was read.
    override fun isInitialized() = view != null
}

/**
 * Pops the top entry even after the state was saved; false when nothing was popped.
 */
fun FragmentManager.popBackStackAllowingStateLoss(): Boolean {
    // False with nothing to pop or a destroyed manager.
    if (backStackEntryCount == 0 || isDestroyed) return false
    if (isStateSaved) {
        // A pop after the state was saved would throw: it runs once the host is started again.
        Handler(Looper.getMainLooper()).post { if (!isStateSaved && !isDestroyed) popBackStack() }
    } else {
        popBackStack()
    }
    // True also when the pop is only posted; that pop is dropped if the state is still saved or
    // the manager is destroyed when it runs.
    return true
}

/**
 * False while the fragment has no activity.
 */
fun Fragment.isInPictureInPictureMode(): Boolean = activity?.isInPictureInPictureMode == true

/**
 * Shows a [TvErrorFragment] in the container, set up by [init]; its button runs [action].
 */
fun Fragment.showErrorFragment(@IdRes containerId: Int, init: (TvErrorFragment) -> Unit = {}, retry: () -> Unit = {}, action: () -> Unit = retry) {
    // action defaults to retry; onRetry lives on the instance only.
    val errorFragment = TvErrorFragment().also { it.onRetry = action; init(it) }
    // Replaces whatever the container holds; a commit after the state was saved can be lost on
    // restore.
    childFragmentManager.beginTransaction().replace(containerId, errorFragment, TvErrorFragment::class.java.name).commitAllowingStateLoss()
}

/**
 * Removes the error shown by [showErrorFragment]; a null tag names its own.
 */
fun Fragment.removeErrorFragment(tag: String?) {
    // Nothing to remove when no fragment has the tag.
    val errorFragment = childFragmentManager.findFragmentByTag(tag ?: TvErrorFragment::class.java.name) ?: return
    childFragmentManager.beginTransaction().remove(errorFragment).commitAllowingStateLoss()
}
