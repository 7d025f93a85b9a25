/*
 * Small Rx helpers: a shared marker object, and a dispose that ignores null or already disposed
 * values.
 */
package app.util

import io.reactivex.disposables.Disposable

object RxUtil {
    @JvmField
    val NO_VALUE = Any()

    @JvmStatic
    fun dispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }
}
