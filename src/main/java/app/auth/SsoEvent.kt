/*
 * The two outcomes of sign-on: the user logged in or registered.
 */
package app.auth

sealed class SsoEvent {
    object LoggedIn : SsoEvent()

    object Registered : SsoEvent()
}
