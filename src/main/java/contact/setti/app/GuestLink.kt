/*
 * Asks a room's host to create a guest link and shows the result in a dialog. make takes the host,
 * slug and language from the room URI and posts on a worker thread with the WebView's cookies. It
 * then hands the parsed JSON to show on the UI thread. The server's JSON supplies the dialog text
 * and button labels, with local defaults. Any failure becomes an empty object, which show renders
 * as an error.
 */
package contact.setti.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object GuestLink {

    const val BUTTON = "setti-guest-link"

    /**
     * Stops a second tap from starting another request. Every exit from make resets it, including
     * the early returns.
     */
    @Volatile
    private var busy = false

    fun label(lang: String?): String = when (lang) {
        "fa" -> "لینک مهمان"
        "ar" -> "رابط الضيف"
        "fr" -> "Lien invité"
        "ru" -> "Гостевая ссылка"
        "de" -> "Gastlink"
        else -> "Guest link"
    }

    private fun failed(lang: String?): String = when (lang) {
        "fa" -> "لینک مهمان ساخته نشد. اتصال را بررسی کنید و دوباره امتحان کنید."
        "ar" -> "تعذّر إنشاء رابط الضيف. تحقّق من الاتصال وحاول مرة أخرى."
        "fr" -> "Impossible de créer le lien invité. Vérifiez la connexion et réessayez."
        "ru" -> "Не удалось создать гостевую ссылку. Проверьте подключение и попробуйте ещё раз."
        "de" -> "Der Gastlink konnte nicht erstellt werden. Prüfen Sie die Verbindung und versuchen Sie es erneut."
        else -> "Could not make a guest link. Check the connection and try again."
    }

    fun make(activity: Activity, room: Uri) {
        if (busy) return
        busy = true
        val host = room.host ?: run { busy = false; return }
        // The slug is the path without its outer slashes, so /abc/ becomes abc.
        val slug = room.path?.trim('/') ?: run { busy = false; return }
        val lang = room.getQueryParameter("lang")
        val cookies = CookieManager.getInstance().getCookie("https://$host")
        thread(name = "guest-link") {
            val data: JSONObject = try {
                val conn = URL("https://$host/app/call/$slug/guest-link/")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Origin", "https://$host")
                conn.setRequestProperty("Accept", "application/json")
                if (cookies != null) conn.setRequestProperty("Cookie", cookies)
                conn.doOutput = true
                // Opens and closes the body stream, so an empty POST is sent.
                conn.outputStream.use { }
                val code = conn.responseCode
                // Status 400 and above reads the error body, so a server error message can still
                // reach the dialog. A null stream parses as {}.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
                JSONObject(body)
            } catch (_: Exception) {
                JSONObject()
            }
            activity.runOnUiThread {
                busy = false
                // No dialog is built for an activity that is finishing. busy has already been
                // reset above.
                if (activity.isFinishing) return@runOnUiThread
                show(activity, data, lang)
            }
        }
    }

    private fun show(activity: Activity, d: JSONObject, lang: String?) {
        // A missing or empty url marks a failure. The text to share or copy falls back to the url.
        val url = d.optString("url").ifEmpty { null }
        val message = d.optString("message").ifEmpty { url ?: "" }
        AlertDialog.Builder(activity)
            .setTitle(d.optString("title").ifEmpty { label(lang) })
            .apply {
                if (url != null) {
                    // Empty text is dropped, so the body is just the url and doesn't start with a
                    // blank line.
                    val body = listOf(d.optString("text"), url).filter { it.isNotEmpty() }.joinToString("\n\n")
                    setMessage(body)
                    setPositiveButton(d.optString("share").ifEmpty { "Share" }) { _, _ ->
                        activity.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, message),
                                null
                            )
                        )
                    }
                    setNeutralButton(d.optString("copy").ifEmpty { "Copy" }) { _, _ ->
                        val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clip.setPrimaryClip(ClipData.newPlainText(label(lang), message))
                    }
                } else {
                    // On failure, shows the server's message if it sent one, else the local text
                    // in the room's language.
                    setMessage(d.optString("message").ifEmpty { failed(lang) })
                }
            }
            .setNegativeButton(d.optString("close").ifEmpty { "Close" }, null)
            .show()
    }
}
