// Stand-in: the logger under the names the app's code calls, written through android.util.Log.
package timber.log

import android.util.Log

object Timber {
    private const val TAG = "Timber"

    @JvmStatic
    fun a(format: String, vararg args: Any?) {
        Log.d(TAG, format.format(*args))
    }

    @JvmStatic
    fun i(format: String, vararg args: Any?) {
        Log.i(TAG, format.format(*args))
    }

    @JvmStatic
    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
