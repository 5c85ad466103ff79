/*
 * Chooses between the two addresses of the portal, a national and a global name of one service.
 * The current address is kept in the "portal" preferences. check asks which address answers,
 * current first, and keeps the first that does. other gives a host's partner address and, for the
 * portal's own pair, makes it current. carryLogin copies the partner's cookies to a host before a
 * page loads there, so a login on one address holds on the other.
 */
package contact.setti.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object Portal {

    private const val PREFS = "portal"
    private const val KEY_HOST = "host"

    // The first pair is the portal itself, the same pair LinkCheck checks.
    private val PAIRS = listOf(
        "ir.portal.example" to "global.portal.example",
        "meet.meeting.example" to "nin.meeting.example",
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun host(context: Context): String = prefs(context).getString(KEY_HOST, null) ?: PAIRS[0].first

    fun startUrl(context: Context) = "https://${host(context)}/"

    private fun partner(host: String?): String? =
        PAIRS.firstNotNullOfOrNull { (a, b) -> if (host == a) b else if (host == b) a else null }

    // Off the main thread: the current address, then the other; the first that answers at all
    // becomes current. When neither answers, the current one stays.
    fun check(activity: Activity, done: (String) -> Unit) {
        val context = activity.applicationContext
        val current = host(context)
        thread(name = "portal-check") {
            listOfNotNull(current, partner(current)).firstOrNull(::answers)?.let {
                prefs(context).edit().putString(KEY_HOST, it).apply()
            }
            Handler(Looper.getMainLooper()).post { done(host(context)) }
        }
    }

    private fun answers(host: String): Boolean = try {
        val conn = URL("https://$host/").openConnection() as HttpURLConnection
        conn.connectTimeout = 4_000
        conn.readTimeout = 4_000
        try { conn.responseCode; true } finally { conn.disconnect() }
    } catch (_: Exception) {
        false
    }

    fun other(context: Context, host: String?): String {
        val to = partner(host) ?: return host(context)
        // A move between the portal's own addresses makes the new one current.
        if (to in PAIRS[0].toList()) prefs(context).edit().putString(KEY_HOST, to).apply()
        return to
    }

    // Copies the cookies that the partner address holds and host lacks.
    fun carryLogin(host: String) {
        val from = partner(host) ?: return
        val cookies = CookieManager.getInstance()
        fun pairs(url: String) = cookies.getCookie(url)?.split(";")?.map { it.trim() }?.filter { "=" in it } ?: emptyList()
        val have = pairs("https://$host").map { it.substringBefore('=') }.toSet()
        pairs("https://$from").filter { it.substringBefore('=') !in have }
            .forEach { cookies.setCookie("https://$host", it) }
    }
}
