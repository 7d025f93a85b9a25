// Stand-in: whether data processing is restricted; it is not unless set.
package com.facebook.internal

object Utility {
    @JvmStatic
    var restricted = false

    /**
     * A plain flag here; the real SDK checks the stored data processing options for LDU.
     */
    @JvmStatic
    fun isDataProcessingRestricted(): Boolean = restricted
}
