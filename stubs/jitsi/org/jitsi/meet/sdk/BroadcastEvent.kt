/*
 * Stand-in for the Jitsi Meet SDK's broadcast event: the event's data is the broadcast's extras.
 */
package org.jitsi.meet.sdk

import android.content.Intent

class BroadcastEvent(intent: Intent) {
    @Suppress("DEPRECATION")
    val data: HashMap<String, Any?>? = intent.extras?.let { extras ->
        HashMap(extras.keySet().associateWith { extras.get(it) })
    }

    enum class Type(val action: String) {
        CUSTOM_BUTTON_PRESSED("org.jitsi.meet.CUSTOM_BUTTON_PRESSED"),
    }
}
