// Stand-in: RxJava 2's Single under the name the app's code uses; all work is handed to RxJava.
package io.reactivex

abstract class c0_2<T> : Single<T>() {

    fun <R> x(mapper: (T) -> R): c0_2<R> = wrap(map { mapper(it) })

    fun l(consumer: (T) -> Unit): c0_2<T> = wrap(doOnSuccess { consumer(it) })

    private class Wrapped<T>(private val source: Single<T>) : c0_2<T>() {
        override fun subscribeActual(observer: SingleObserver<in T>) = source.subscribe(observer)
    }

    companion object {
        private fun <T> wrap(source: Single<T>): c0_2<T> = Wrapped(source)

        @JvmStatic
        fun <T> u(callable: () -> T): c0_2<T> = wrap(Single.fromCallable(callable))

        @JvmStatic
        fun <T> m(error: Throwable): c0_2<T> = wrap(Single.error(error))
    }
}
