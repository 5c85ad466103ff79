/*
 * Lets the user start or stop a call recording from the native side by sending form posts to the
 * call's record endpoint. A press first asks for the status, then either starts the recording or
 * asks for confirmation and stops it. Each request runs on a worker thread using the WebView's
 * cookies, and its status code and JSON body come back on the UI thread. A shared volatile flag
 * stops a new press while a request is in flight, and dialogs show localized texts or the server's
 * own message.
 */
package contact.setti.app

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Drives the in-call record endpoint from the native side:
 *
 *   POST /app/call/<marker>/record/   action=status   -> {recording, stop}
 *   POST /app/call/<marker>/record/   action=start|stop -> 202, otherwise {message}
 */
object OwnRecord {

    const val BUTTON = "setti-record"

    /** Texts by key, then by language; "" is the fallback language. */
    private val TEXTS: Map<String, Map<String, String>> = mapOf(
        "record" to mapOf(
            "" to "Record",
            "" to "",
            "" to "",
            "" to "",
            "" to "Enregistrer",
            "" to "",
        ),
        "stop" to mapOf(
            "" to "Stop recording",
            "" to "توقف ضبط",
            "" to "إيقاف التسجيل",
            "" to "Остановить запись",
            "" to "Arrêter l’enregistrement",
            "" to "",
        ),
        "confirm" to mapOf(
            "" to "Stop the recording?",
            "" to "ضبط متوقف شود؟",
            "" to "هل تريد إيقاف التسجيل؟",
            "" to "Остановить запись?",
            "" to "Arrêter l’enregistrement ?",
            "" to "",
        ),
        "starting" to mapOf(
            "" to "Starting the recording…",
            "" to "ضبط در حال شروع است…",
            "" to "جارٍ بدء التسجيل…",
            "" to "Запись начинается…",
            "" to "L’enregistrement démarre…",
            "" to "",
        ),
        "failed" to mapOf(
            "" to "Could not reach the app. Check the connection and try again.",
            "" to "ارتباط با برنامه برقرار نشد. اتصال را بررسی کنید و دوباره امتحان کنید.",
            "" to "تعذّر الوصول إلى التطبيق. تحقّق من الاتصال وحاول مرة أخرى.",
            "" to "Не удалось связаться с приложением. Проверьте подключение и попробуйте ещё раз.",
            "" to "Impossible de joindre l’application. Vérifiez la connexion et réessayez.",
            "" to "Die App ist nicht erreichbar. Prüfen Sie die Verbindung und versuchen Sie es erneut.",
        ),
        "cancel" to mapOf(
            "" to "Cancel",
            "" to "",
            "" to "",
            "" to "",
            "" to "Annuler",
            "" to "Abbrechen",
        ),
        "close" to mapOf(
            "" to "Close",
            "" to "",
            "" to "",
            "" to "",
            "" to "Fermer",
            "" to "Schließen",
        ),
    )

    /**
     * Looks up the text for a key in the requested language, then in the fallback language, and
     * finally returns the key itself, so an unknown key such as "retry" comes back as "retry".
     */
    fun text(key: String, lang: String?): String {
        val tr = TEXTS[key] ?: return key
        return tr[lang ?: ""] ?: tr[""] ?: key
    }

    /** The call marker taken from a link value. */
    fun marker(fragmentValue: String?): String? = fragmentValue?.trim(*charArrayOf())

    /** Button pressed (main thread): ask for the status first, then start,
     *  or confirm the stop when a recording is running. */
    fun pressed(activity: Activity, room: Uri) {
        // Drops the press while an earlier request is still in flight; the flag is cleared on the
        // UI thread just before that request's callback runs.
        if (busy) {
            return
        }
        val lang = room.getQueryParameter("lang")
        // The status is always fetched first, so the button follows the server's view of whether a
        // recording is running.
        post(activity, room, "status") { code, json ->
            if (code != 200) {
                // Any status reply other than 200 is an error, including code 0 when the request
                // threw; the server's message is preferred over the generic failure text.
                val msg = json.optString("message").ifEmpty { text("failed", lang) }
                message(activity, msg, lang)
                return@post
            }
            if (json.optBoolean("recording")) {
                // A non-empty stop label from the server replaces the localized one on the confirm
                // button.
                val stop = json.optString("stop")
                AlertDialog.Builder(activity)
                    .setMessage(text("confirm", lang))
                    .setPositiveButton(if (stop.isEmpty()) text("stop", lang) else stop) { _, _ ->
                        act(activity, room, "stop")
                    }
                    .setNegativeButton(text("cancel", lang), null)
                    .show()
            } else {
                act(activity, room, "start")
            }
        }
    }

    private fun act(activity: Activity, room: Uri, action: String) {
        val lang = room.getQueryParameter("lang")
        post(activity, room, action) { code, json ->
            if (code == 202) {
                if (action == "start") {
                    val dialog = AlertDialog.Builder(activity)
                        .setMessage(text("starting", lang))
                        .show()
                    // The starting notice closes itself after 2000 ms, unless the activity is
                    // already finishing by then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!activity.isFinishing) {
                            dialog.dismiss()
                        }
                    }, 2000)
                }
            } else {
                val msg = json.optString("message").ifEmpty { text("failed", lang) }
                message(activity, msg, lang)
            }
        }
    }

    private fun message(activity: Activity, msg: String, lang: String?) {
        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setNegativeButton(text("close", lang), null)
            .show()
    }

    /**
     * Set when a request begins and cleared on the UI thread before its callback; only pressed
     * checks it, so act's follow-up request is not blocked.
     */
    @Volatile
    private var busy: Boolean = false

    /** Posts the action on a worker thread and hands the status code and the
     *  JSON reply back on the UI thread. */
    private fun post(
        activity: Activity,
        room: Uri,
        action: String,
        done: (Int, JSONObject) -> Unit,
    ) {
        // With no host or no path, nothing is sent, the flag stays unset and the callback never
        // runs.
        val host = room.host ?: return
        val marker = marker(room.path?.trim('/')) ?: return
        busy = true
        // The WebView's cookies for the host go with the request, so the post uses the same web
        // session as the page.
        val cookies = CookieManager.getInstance().getCookie("https://$host")
        thread(name = "own-record") {
            // Stays 0 when the connection fails before any response arrives, which callers treat
            // as a failure.
            var code = 0
            val json = try {
                val connection = (URL("https://$host/app/call/$marker/record/").openConnection()
                        as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    setRequestProperty("Origin", "https://$host")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    if (cookies != null) {
                        setRequestProperty("Cookie", cookies)
                    }
                    doOutput = true
                }
                connection.outputStream.use {
                    it.write("action=$action".toByteArray(Charsets.UTF_8))
                }
                code = connection.responseCode
                // Error replies are read from the error stream, so a 403 with a JSON message still
                // reaches the dialog; a missing stream is read as an empty object.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
                JSONObject(body)
            } catch (e: Exception) {
                // A 200 whose body is no JSON (a login page) is no status; it counts as a failure.
                if (code == 200) code = 0
                // On any exception the callback gets an empty object, so optString and optBoolean
                // return their defaults.
                JSONObject()
            }
            // The flag is cleared even when the activity is finishing, and only the callback is
            // skipped, so later presses are not locked out.
            activity.runOnUiThread {
                busy = false
                if (!activity.isFinishing) {
                    done(code, json)
                }
            }
        }
    }
}
