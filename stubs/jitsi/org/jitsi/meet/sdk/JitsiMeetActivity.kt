/*
 * Stand-in for the Jitsi Meet SDK's call activity (no registry here serves the SDK, and the SDK is
 * a whole video-call engine). It shows a plain call screen for the conference options it is given:
 * the room's name, one button per custom toolbar button, and a hang-up button. A custom button
 * sends the local broadcast the SDK sends; hang-up asks the activity to close. No media flows.
 */
package org.jitsi.meet.sdk

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

open class JitsiMeetActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val options = intent.getParcelableExtra<JitsiMeetConferenceOptions>(EXTRA_OPTIONS)
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(TextView(this).apply { text = options?.room ?: "" })
        @Suppress("DEPRECATION")
        options?.config?.getParcelableArrayList<Bundle>("customToolbarButtons")?.forEach { button ->
            screen.addView(Button(this).apply {
                text = button.getString("text")
                setOnClickListener {
                    LocalBroadcastManager.getInstance(this@JitsiMeetActivity).sendBroadcast(
                        Intent(BroadcastEvent.Type.CUSTOM_BUTTON_PRESSED.action).putExtra("id", button.getString("id")))
                }
            })
        }
        screen.addView(Button(this).apply {
            text = "Hang up"
            setOnClickListener { onReadyToClose() }
        })
        setContentView(screen)
    }

    /** The call is over and the window may close. */
    open fun onReadyToClose() {
        finish()
    }

    /** The conference ended; extraData carries the SDK's reason, such as "error". */
    open fun onConferenceTerminated(extraData: HashMap<String, Any>?) {}

    private companion object {
        const val EXTRA_OPTIONS = "JitsiMeetConferenceOptions"
    }
}
