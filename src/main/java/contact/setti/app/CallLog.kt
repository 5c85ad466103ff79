/*
 * Uploads the log written during one call to that call's host. started records the host and jwt
 * from the call URI and clears the log buffer. ended consumes both values and, on a background
 * thread, dumps the log, masks secrets, trims it and posts it.
 */
package contact.setti.app

import android.net.Uri
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object CallLog {

    /**
     * Character cap on the uploaded log: a 300,000-char dump keeps only its last 280,000 chars.
     */
    private const val MAX = 280_000

    @Volatile private var host: String? = null
    @Volatile private var token: String? = null

    /**
     * Masks dot-joined tokens that start with eyJ, and jwt=, token=, password= or credential=
     * values up to a space, an ampersand or a quote.
     */
    private val SECRET =
        Regex("""(eyJ[A-Za-z0-9_-]{10,}(\.[A-Za-z0-9_-]*){0,2})|((jwt|token|password|credential)=[^\s&"']+)""")

    fun started(uri: Uri) {
        val params = (uri.encodedFragment ?: "").split("&")
        // Only an exact fragment entry opts out. It also skips clearing the log, so a later ended
        // call does nothing.
        if (params.contains("setti.callLog=false")) {
            host = null
            token = null
            return
        }
        host = uri.host
        token = uri.getQueryParameter("jwt")
        // Clear the log buffer when the call starts.
        try { Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor() } catch (_: Exception) {}
    }

    fun ended() {
        val h = host ?: return
        val t = token ?: return
        // Cleared before the thread starts, so a repeated ended call finds null and sends nothing.
        host = null
        token = null
        thread(name = "call-log") {
            try {
                val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "threadtime"))
                val raw = proc.inputStream.bufferedReader().use { it.readText() }
                var text = raw.replace(SECRET, "[removed]")   // drop secrets before anything leaves
                if (text.length > MAX) text = text.substring(text.length - MAX)
                val note = "app 1.0.3 (portal), Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}\n"

                val url = URL("https://$h/app/api/applog")
                val conn = (url.openConnection() as HttpURLConnection)
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Authorization", "Bearer $t")
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                conn.outputStream.use { it.write((note + text).toByteArray(Charsets.UTF_8)) }
                Log.i("SettiCallLog", "sent: ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w("SettiCallLog", "not sent: $e")
            }
        }
    }
}
