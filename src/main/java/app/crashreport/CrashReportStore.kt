/*
 * Keeps crash log files in one folder and uploads reports with OkHttp. init supplies the folder
 * and the upload URL. Files made through the store share a prefix, so listing picks out only them.
 * sendReports posts a JSON object and answers through a GraphResponse that holds either the parsed
 * reply or an error.
 */
package app.crashreport

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object CrashReportStore {
    private const val PREFIX = "crash_log_"
    /**
     * shouldReport walks the throwable and its chain of causes. An exception thrown inside a
     * library is still reported when any cause has a frame whose class starts with one of these
     * prefixes.
     */
    private val APP_PACKAGES = listOf("app.", "com.mirror.", "com.reachplc.")
    private val client = OkHttpClient()

    /**
     * Null until init, so newCrashReportFile gives null and listCrashReportFiles gives an empty
     * list.
     */
    private var folder: File? = null
    private var uploadUrl = ""

    @JvmStatic
    fun init(folder: File, uploadUrl: String) {
        this.folder = folder
        this.uploadUrl = uploadUrl
    }

    internal fun newCrashReportFile(): File? = folder?.let {
        it.mkdirs()
        File.createTempFile(PREFIX, ".json", it)
    }

    @JvmStatic
    fun listCrashReportFiles(): List<File> = folder?.listFiles { file -> file.name.startsWith(PREFIX) }.orEmpty().toList()

    /** Only crashes that pass through the app's own code are reported. */
    @JvmStatic
    fun shouldReport(throwable: Throwable): Boolean = generateSequence(throwable) { it.cause }.any { error ->
        error.stackTrace.any { frame -> APP_PACKAGES.any { frame.className.startsWith(it) } }
    }

    /** Posts the reports off the main thread; an empty array is not sent. */
    @JvmStatic
    fun sendReports(name: String, reports: JSONArray, callback: GraphRequest.Callback) {
        // An empty array returns here without calling the callback.
        if (reports.length() == 0) return
        val body = RequestBody.create(MediaType.get("application/json"), JSONObject().put(name, reports).toString())
        client.newCall(Request.Builder().url(uploadUrl + "instruments").post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onCompleted(GraphResponse(e, null))

            override fun onResponse(call: Call, response: Response) = callback.onCompleted(response.use {
                // A success status gives the parsed JSON body. Any other status, such as 500,
                // gives an IOException reading HTTP 500.
                if (it.isSuccessful) GraphResponse(null, JSONObject(it.body()!!.string())) else GraphResponse(IOException("HTTP ${it.code()}"), null)
            })
        })
    }
}
