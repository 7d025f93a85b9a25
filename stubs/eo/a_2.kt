// Stand-in: the same logger under another name.
package eo

import timber.log.Timber

object a_2 {
    @JvmStatic
    fun i(format: String, vararg args: Any?) = Timber.i(format, *args)
}
