/*
 * Holds one crash as JSON, with its time, type, reason and stack trace, and moves it to and from a
 * file in CrashReportStore's folder. A log from build has no file until save; a log from load
 * keeps its file so that clear can delete it.
 */
package app.crashreport

import android.util.Log
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/** A crash as its JSON, kept in its own file in CrashReportStore's folder once saved or loaded. */
class CrashLog private constructor(private var file: File?, private val json: JSONObject) : Comparable<CrashLog> {

    enum class Type { CrashShield, CrashReport }

    private val timestamp: Long
        get() = json.optLong(TIMESTAMP)

    /**
     * A file that cannot be parsed loads as an empty object, so its timestamp reads 0 and the log
     * fails here.
     */
    fun isValid(): Boolean = timestamp > 0 && json.optString(CALL_STACK).isNotEmpty()

    /** Newest first. */
    override fun compareTo(other: CrashLog): Int = other.timestamp.compareTo(timestamp)

    fun save() {
        // Before CrashReportStore.init the store gives no file, so nothing is written and file
        // becomes null.
        file = CrashReportStore.newCrashReportFile()?.also { it.writeText(toString()) }
    }

    fun clear() {
        file?.delete()
    }

    override fun toString(): String = json.toString()

    object Builder {
        // A null throwable puts an empty stack trace into the log, so isValid rejects it.
        @JvmStatic
        fun build(throwable: Throwable?, type: Type): CrashLog = CrashLog(
            null,
            JSONObject()
                .put(TIMESTAMP, System.currentTimeMillis())
                .put("type", type.name)
                .put("reason", throwable?.toString())
                .put(CALL_STACK, Log.getStackTraceString(throwable))
        )

        /** A file that can't be read as JSON gives an invalid log. */
        @JvmStatic
        fun load(file: File): CrashLog {
            val json = try {
                JSONObject(file.readText())
            } catch (e: JSONException) {
                JSONObject()
            }
            return CrashLog(file, json)
        }
    }

    private companion object {
        const val TIMESTAMP = "timestamp"
        const val CALL_STACK = "callstack"
    }
}
