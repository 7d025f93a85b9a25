package app.crash

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import app.crashreport.CrashLog
import app.crashreport.CrashLogger
import java.util.Collections
import java.util.WeakHashMap

object CrashHandler {
    /**
     * Backed by a WeakHashMap, so recorded refs don't keep their objects alive and drop out once
     * collected.
     */
    private val ignoredObjects =
        Collections.newSetFromMap<Any>(
            WeakHashMap()
        )

    private var enabled = false

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun reportCrash(error: Throwable?, ref: Any) {
        if (!enabled) return

        // The ref is recorded even when logging is skipped, so isIgnored reports it regardless of
        // FacebookSdk.getAutoLogAppEventsEnabled().
        ignoredObjects.add(ref)

        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            CrashLogger.log(error)

            CrashLog.Builder
                .build(error, CrashLog.Type.CrashShield)
                .save()
        }

        error.rethrowIfEnabled()
    }

    @JvmStatic
    fun isIgnored(ref: Any) = ignoredObjects.contains(ref)

    // Rethrows the error on the main thread when rethrowing is enabled
    @JvmStatic
    fun Throwable?.rethrowIfEnabled() {
        if (shouldRethrow()) {
            Handler(Looper.getMainLooper()).post {
                // Thrown from a posted task, so reportCrash itself returns normally.
                throw RuntimeException(this)
            }
        }
    }

    @JvmStatic
    fun shouldRethrow(): Boolean = false
}
