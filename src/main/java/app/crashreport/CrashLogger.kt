/*
 * Writes a throwable to the Android error log under the CrashLogger tag.
 */
package app.crashreport

import android.util.Log

object CrashLogger {
    @JvmStatic
    fun log(throwable: Throwable?) {
        Log.e("CrashLogger", "Crash", throwable)
    }
}
