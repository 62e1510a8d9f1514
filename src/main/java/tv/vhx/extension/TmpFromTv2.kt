package tv.vhx.extension

// Throw-away placeholder for helper tv2's error fragment extensions, so branch tv1 compiles;
// deleted at merge.

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import tv.vhx.tv.TvErrorFragment

fun Fragment.showErrorFragment(@IdRes containerId: Int, init: ((TvErrorFragment) -> Unit)? = null, retry: (() -> Unit)? = null, action: (() -> Unit)? = null) {
    val error = TvErrorFragment().apply { this.retry = { (retry ?: action)?.invoke() } }
    init?.invoke(error)
    childFragmentManager.beginTransaction().replace(containerId, error, "TvErrorFragment").commitNowAllowingStateLoss()
}

fun Fragment.removeErrorFragment(unused: Any?) {
    childFragmentManager.findFragmentByTag("TvErrorFragment")?.let { childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
}
