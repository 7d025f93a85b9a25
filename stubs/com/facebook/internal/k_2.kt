// Stand-in: whether data processing is restricted; it is not unless set.
package com.facebook.internal

object k_2 {
    @JvmStatic
    var restricted = false

    @JvmStatic
    fun T(): Boolean = restricted
}
