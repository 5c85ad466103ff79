/*
 * Recognises portal links: only https URIs whose host exactly matches a listed name.
 */
package contact.setti.app

import android.net.Uri

object Hosts {
    val PORTAL = setOf(
        "ir.portal.example", "global.portal.example",
        "meet.meeting.example", "nin.meeting.example"
    )

    fun isOurs(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host in PORTAL
}
