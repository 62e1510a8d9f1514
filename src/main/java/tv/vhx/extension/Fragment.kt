package tv.vhx.extension

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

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

fun Fragment.isInPictureInPictureMode(): Boolean = activity?.isInPictureInPictureMode == true
