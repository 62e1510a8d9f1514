/*
 * Adds the disposable to a composite so they are disposed together.
 */
package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}
