/*
 * Installs a process-wide uncaught exception handler that records qualifying crashes as CrashLog
 * files and then hands the exception to whichever handler was set before. enable must be called to
 * install it, and the companion keeps the single instance so repeat calls do not stack handlers.
 * Each enable call may also upload stored reports through CrashReportStore. The upload callback
 * clears the reports it was given once the server answers with success.
 */
package app.crashreport

import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import org.json.JSONArray
import org.json.JSONException

class CrashReportHandler private constructor(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (CrashReportStore.shouldReport(e)) {
            CrashLogger.log(e)
            CrashLog.Builder.build(e, CrashLog.Type.CrashReport).save()
        }

        // Runs for every exception, reported or not, so handlers installed earlier keep working.
        previousHandler?.uncaughtException(t, e)
    }

    companion object {
        private val TAG: String = CrashReportHandler::class.java.canonicalName

        private var instance: CrashReportHandler? = null

        @JvmStatic
        fun getInstance(): CrashReportHandler? {
            return instance
        }

        @JvmStatic
        fun getTag(): String {
            return TAG
        }

        @JvmStatic
        fun setInstance(instance: CrashReportHandler?) {
            CrashReportHandler.instance = instance
        }

        private fun uploadCrashReports() {
            if (Utility.isDataProcessingRestricted()) {
                return
            }

            val reports = CrashReportStore.listCrashReportFiles()
            val storedCrashReports = reports.map { CrashLog.Builder.load(it) }

            val validReports = storedCrashReports.filter { it.isValid() }
            val recentValidReports = validReports.sortedWith(ReportComparator)

            var index = 0
            // At most MAX_CRASH_REPORTS (5) are sent: with 8 valid reports the limit is 5, and
            // only the first five in ReportComparator order go into the array.
            val limit = Math.min(recentValidReports.size, MAX_CRASH_REPORTS)

            val reportsArray = JSONArray()
            while (index < limit) {
                val report = recentValidReports[index]
                reportsArray.put(report)
                index++
            }

            CrashReportStore.sendReports("crash_reports", reportsArray, CrashReportCallback(recentValidReports))
        }

        @Synchronized
        fun enable() {
            // The upload runs before the already-enabled check, so every call attempts it, while
            // the handler below is installed only once. Synchronized keeps two threads from both
            // seeing no instance and wrapping each other's handler.
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                uploadCrashReports()
            }

            if (getInstance() != null) {
                Log.w(getTag(), "Already enabled!")
                return
            }

            val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
            setInstance(CrashReportHandler(currentHandler))
            Thread.setDefaultUncaughtExceptionHandler(getInstance())
        }

        private const val MAX_CRASH_REPORTS = 5
    }

    object ReportComparator : Comparator<CrashLog> {

        override fun compare(o1: CrashLog, o2: CrashLog): Int {
            return o1.compareTo(o2)
        }
    }

    private class CrashReportCallback(
        private val reports: List<CrashLog>
    ) : GraphRequest.Callback {

        override fun onCompleted(response: GraphResponse) {
            try {
                if (response.error == null) {
                    val jsonObject = response.jsonObject
                    // getBoolean throws JSONException when success is absent or not a boolean, and
                    // the catch below then leaves the reports uncleared.
                    val result = jsonObject != null && jsonObject.getBoolean("success")
                    if (result) {
                        for (report in reports) {
                            report.clear()
                        }
                    }
                }
            } catch (e: JSONException) {
            }
        }
    }
}
