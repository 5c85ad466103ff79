/*
 * The start: Robolectric hosts the app as a phone would. It creates SettiApp and MainActivity as
 * the manifest declares them, hands MainActivity the link given as -Dlink (none: the launcher's
 * start), lets the app settle against the stub portal, and prints what a person would see. The
 * person at this phone has allowed the camera and microphone.
 */
package stub.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import contact.setti.app.CallActivity
import contact.setti.app.MainActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        Host.boot()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // A fresh install: the system could not verify the portal's hosts for the app.
        Host.verifiedHosts()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = Host.web(main)
        Host.settle(20.0) { shadowOf(web).lastLoadedUrl != null }
        Host.settle(1.0)
        println("page:     ${shadowOf(web).lastLoadedUrl}")
        Host.dialog()?.let { println("dialog:   " + it.joinToString(" | ")) }
        generateSequence { shadowOf(main).nextStartedActivity }.toList().reversed().forEach { started ->
            println("started:  ${started.component?.className ?: started.action} ${started.dataString ?: ""}")
            if (started.component?.className == CallActivity::class.java.name) {
                @Suppress("DEPRECATION")
                val options = started.getParcelableExtra<JitsiMeetConferenceOptions>(CallActivity.EXTRA_OPTIONS)
                println("  room:    ${options?.room} on ${options?.serverURL}")
                println("  caption: ${started.getStringExtra(CallActivity.EXTRA_MARK)}")
                started.getStringExtra(CallActivity.EXTRA_ROOM)?.let { println("  link:    $it") }
            }
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notified: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
