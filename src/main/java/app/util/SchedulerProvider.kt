/*
 * Hands out the computation, io and main-thread schedulers. The constructor parameters default to
 * the standard Rx schedulers and can be replaced, for example with a trampoline scheduler.
 */
package app.util

import io.reactivex.CompletableTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SchedulerProvider(
    private val computation: Scheduler = Schedulers.computation(),
    private val io: Scheduler = Schedulers.io(),
    private val mainThread: Scheduler = AndroidSchedulers.mainThread()
) {
    fun computation(): Scheduler = computation

    fun io(): Scheduler = io

    fun mainThread(): Scheduler = mainThread

    // Each transformer does the work on io and delivers on the main thread.
    fun <T> singleTransformer() = SingleTransformer<T, T> { it.subscribeOn(io).observeOn(mainThread) }

    /**
     * Apply these with compose. A later subscribeOn further downstream cannot move the work off
     * io, because the subscribeOn nearest the source wins.
     */
    fun completableTransformer() = CompletableTransformer { it.subscribeOn(io).observeOn(mainThread) }

    fun <T> observableTransformer() = ObservableTransformer<T, T> { it.subscribeOn(io).observeOn(mainThread) }
}
