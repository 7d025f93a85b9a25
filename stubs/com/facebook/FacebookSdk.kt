// Stand-in: the Facebook SDK's state, set up with automatic event logging on. The SDK itself serves
// Facebook's sign-in, ads and analytics and needs an app id and Facebook's servers.
package com.facebook

object FacebookSdk {
    /**
     * Always true, while the real SDK follows the manifest flag and setAutoLogAppEventsEnabled.
     */
    @JvmStatic
    fun getAutoLogAppEventsEnabled(): Boolean = true
}
