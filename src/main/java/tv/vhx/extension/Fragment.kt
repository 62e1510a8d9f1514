package tv.vhx.extension

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The tag a fragment is added and stacked under: its class name.
 */
val Fragment.stackTag: String
    get() = javaClass.name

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
