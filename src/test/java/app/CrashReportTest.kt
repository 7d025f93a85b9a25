/*
 * Tests crash reporting on files in the app's crash_reports folder. It covers uploading saved logs
 * when reporting is enabled, keeping them when the upload fails or is restricted, saving uncaught
 * crashes, and shielded crashes.
 */
package app

import app.crash.CrashHandler
import app.crashreport.CrashReportHandler
import app.crashreport.CrashReportStore
import com.facebook.internal.Utility
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

class CrashReportTest : AppTest() {
    private val folder get() = File(app.filesDir, "crash_reports").apply { mkdirs() }

    /**
     * Each log is a JSON file with a timestamp and a call stack, and an empty call stack makes the
     * log invalid.
     */
    private fun saveLog(time: Long, callStack: String = "at app.Main") = File.createTempFile("crash_log_", ".json", folder).apply {
        writeText(JSONObject().put("timestamp", time).put("callstack", callStack).toString())
    }

    /**
     * Reads the type field of every stored report.
     */
    private fun savedTypes() = CrashReportStore.listCrashReportFiles().map { JSONObject(it.readText()).getString("type") }

    @Test
    fun enableUploadsTheFiveNewestValidLogsAndDeletesTheValidOnesOnSuccess() {
        StubServer.received.clear()
        // Timestamps 1 to 7 make seven valid logs, and log 8 with an empty call stack is invalid.
        val valid = (1L..7L).map { saveLog(it) }
        val invalid = saveLog(8, callStack = "")
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The app enabled reporting at start, so this call logs "Already enabled!" and keeps the
        // current default handler, yet it still uploads the saved logs.
        CrashReportHandler.enable()
        assertTrue("Already enabled!" in logged(CrashReportHandler.getTag()))
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
        // The upload runs off the calling thread, so the test waits until the valid files are
        // gone.
        waitFor { valid.none { it.exists() } }
        assertTrue(valid.none { it.exists() } && invalid.exists())
        val sent = JSONObject(StubServer.received.single()).getJSONArray("crash_reports")
        // Only the five newest logs are sent, newest first, yet all seven valid files are deleted
        // and the invalid one stays.
        assertEquals(listOf(7L, 6L, 5L, 4L, 3L), (0 until sent.length()).map { JSONObject(sent.getString(it)).getLong("timestamp") })
    }

    @Test
    fun logsStayWhenTheUploadFailsAndNothingIsSentWhenRestricted() {
        StubServer.received.clear()
        val log = saveLog(1)
        // While Utility.restricted is set, enable sends nothing.
        Utility.restricted = true
        CrashReportHandler.enable()
        Utility.restricted = false
        // Points the store at an address with no server, so the next upload attempt fails.
        CrashReportStore.init(folder, "http://127.0.0.1:1/")
        CrashReportHandler.enable()
        // Gives the background attempt time to finish before checking.
        Thread.sleep(500)
        assertTrue(log.exists() && StubServer.received.isEmpty())
    }

    @Test
    fun uncaughtCrashesOfTheAppAreSavedAndAllAreHandedOn() {
        val handedOn = ArrayList<Throwable>()
        // Clearing the instance lets enable install a handler again, and that handler wraps the
        // test's default handler.
        CrashReportHandler.setInstance(null)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        CrashReportHandler.enable()
        val appCrash = IllegalStateException("in the app")
        // Its only stack frame is in java.lang.Thread, outside the app, so it is handed on but not
        // saved.
        val otherCrash = RuntimeException("elsewhere").apply { stackTrace = arrayOf(StackTraceElement("java.lang.Thread", "run", null, 1)) }
        listOf(appCrash, otherCrash).forEach { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), it) }
        assertEquals(listOf(appCrash, otherCrash), handedOn)
        // Only the app crash produced a stored report.
        assertEquals(listOf("CrashReport"), savedTypes())
    }

    @Test
    fun crashShieldSavesALogAndIgnoresTheRef() {
        val ref = Any()
        assertFalse(CrashHandler.isIgnored(ref))
        // reportCrash stores a CrashShield report and marks the ref as ignored.
        CrashHandler.reportCrash(IllegalStateException("shielded"), ref)
        assertTrue(CrashHandler.isIgnored(ref))
        assertEquals(listOf("CrashShield"), savedTypes())
    }
}
