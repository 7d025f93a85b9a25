// Stand-in: the sign-in service. logIn() signs in at once and tells the listeners.
package app.sso

import app.auth.SsoEvent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SsoRepository {
    private val events = PublishSubject.create<SsoEvent>()
    private var loggedIn = false

    fun isLoggedIn(): Boolean = loggedIn

    fun ssoEvents(): Observable<SsoEvent> = events

    fun logIn() {
        loggedIn = true
        events.onNext(SsoEvent.LoggedIn)
    }
}
