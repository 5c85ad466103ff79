/*
 * The app's notifications. The page asks for one through the SettiPush bridge, and the app posts
 * it on its own channel; tapping it opens MainActivity on the page it names. sync tells a page of
 * ours whether the app may show notifications, through the page's hook window.settiPush.
 */
package contact.setti.app

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger

object Push {

    private const val CHANNEL = "setti"
    private const val EXTRA_URL = "contact.setti.app.PUSH_URL"

    // Each notification gets its own id, so several can stand at once.
    private val ids = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

    fun init(app: Application) {
        if (Build.VERSION.SDK_INT < 26) return
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
    }

    class Bridge(private val activity: Activity) {
        @JavascriptInterface
        fun notify(title: String, text: String, url: String) {
            // Only a page of ours may be opened by a tap.
            if (!Hosts.isOurs(Uri.parse(url))) return
            val context = activity.applicationContext
            val id = ids.incrementAndGet()
            val tap = PendingIntent.getActivity(context, id,
                Intent(context, MainActivity::class.java).putExtra(EXTRA_URL, url),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.splash_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
        }
    }

    fun sync(activity: Activity, web: WebView) {
        val url = web.url ?: return
        if (!Hosts.isOurs(Uri.parse(url))) return
        val allowed = NotificationManagerCompat.from(activity).areNotificationsEnabled()
        web.evaluateJavascript("typeof window.settiPush==='function'&&window.settiPush($allowed)", null)
    }

    fun tappedUrl(context: Context, intent: Intent?): String? =
        intent?.getStringExtra(EXTRA_URL)?.takeIf { Hosts.isOurs(Uri.parse(it)) }
}
