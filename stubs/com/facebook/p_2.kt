// Stand-in: the SDK state, initialised with logging on.
package com.facebook

object p_2 {
    @JvmStatic
    fun j(): Boolean = true
}
