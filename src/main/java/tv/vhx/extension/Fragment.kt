package tv.vhx.extension

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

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
    override val value: T get() = view?.findViewById<View>(id) as T
    override fun isInitialized() = view != null
}

/**
 * Pops the top entry even after the state was saved; false when nothing was popped.
 */
fun FragmentManager.popBackStackAllowingStateLoss(): Boolean {
    if (backStackEntryCount == 0 || isDestroyed) return false
    if (isStateSaved) {
        // A pop after the state was saved would throw: it runs once the host is started again.
        Handler(Looper.getMainLooper()).post { if (!isStateSaved && !isDestroyed) popBackStack() }
    } else {
        popBackStack()
    }
    return true
}

fun Fragment.isInPictureInPictureMode(): Boolean = activity?.isInPictureInPictureMode == true
