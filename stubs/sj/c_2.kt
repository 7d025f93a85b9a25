// Stand-in: a PublishSubject under the presenter's name; hands on to RxJava's PublishSubject.
package sj

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject

class c_2<T : Any> private constructor(private val subject: PublishSubject<T>) : Observable<T>() {

    override fun subscribeActual(observer: Observer<in T>) = subject.subscribe(observer)

    fun onNext(value: T) = subject.onNext(value)

    companion object {
        @JvmStatic
        fun <T : Any> e(): c_2<T> = c_2(PublishSubject.create())
    }
}
