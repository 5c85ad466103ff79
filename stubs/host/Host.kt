/*
 * Stand-in for the phone that hosts the app: Robolectric plays Android, and this is the host's
 * part that the start and the tests share. It starts the stub portal, gives the phone its codecs
 * (Codecs), sends the app's android.util.Log lines to the file that the logcat stand-in reads, lets
 * the main looper and the network run, and reads what a person would see: the page, the dialog,
 * the started activity.
 */
package stub.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.IInterface
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import stub.portal.StubPortal

object Host {

    fun boot() {
        StubPortal.start()
        Codecs.install()
        ShadowLog.stream = PrintStream(FileOutputStream(System.getenv("LOGCAT_FILE") ?: "target/logcat.txt", true), true)
    }

    /** The phone's link verification: the hosts given are verified for the app, others are not. */
    fun verifiedHosts(vararg hosts: String) {
        val app = RuntimeEnvironment.getApplication()
        val state = DomainVerificationUserState(UUID.randomUUID(), app.packageName, Process.myUserHandle(), true,
            hosts.associateWith { DomainVerificationUserState.DOMAIN_STATE_VERIFIED })
        val service = Class.forName("android.content.pm.verify.domain.IDomainVerificationManager")
        val answer = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, _ ->
            if (method.name == "getDomainVerificationUserState") state else null
        } as IInterface
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("domain_verification", service as Class<IInterface>, answer)
    }

    /** Runs the main looper while other threads work, until done() or the time is up. */
    fun settle(seconds: Double = 10.0, done: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        // The device's clock moves with the real one, so delays and time-outs run as on a phone.
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun web(activity: Activity): WebView = find(activity.window.decorView) { it is WebView } as WebView

    fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The dialog on top, as a person reads it: title, message and buttons; null when none shows. */
    fun dialog(): List<String>? {
        val dialog: Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
        val texts = ArrayList<String>()
        fun text(id: Int) = dialog.findViewById<TextView?>(id)?.takeIf { it.isShown }?.text?.toString()
        val title = if (dialog is androidx.appcompat.app.AlertDialog) text(androidx.appcompat.R.id.alertTitle)
            else (shadowOf(dialog) as? org.robolectric.shadows.ShadowAlertDialog)?.title?.toString()
        title?.takeIf { it.isNotEmpty() }?.let(texts::add)
        text(android.R.id.message)?.let(texts::add)
        for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)) {
            val button = when (dialog) {
                is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
                is AlertDialog -> dialog.getButton(which)
                else -> null
            }
            button?.takeIf { it.visibility == View.VISIBLE }?.let { texts.add("[${it.text}]") }
        }
        return texts
    }
}
