/*
 * Observes a LiveData until its first value arrives.
 */
package tv.vhx.util.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Delivers the first value, then stops observing.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // The observer is removed before the callback runs, so a value set from inside the
            // callback does not reach it again.
            removeObserver(this)
            observer(value)
        }
    })
}
