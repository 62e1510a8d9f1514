package tv.vhx.extension

import androidx.fragment.app.Fragment

/**
 * The tag a fragment is added and stacked under: its class name.
 */
val Fragment.stackTag: String
    get() = javaClass.name

fun Fragment.isInPictureInPictureMode(): Boolean = activity?.isInPictureInPictureMode == true
