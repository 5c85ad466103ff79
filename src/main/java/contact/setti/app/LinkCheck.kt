/*
 * On API 31 and later, detects whether the system won't open the portal hosts in this app. If so,
 * it prompts the user once, per a saved flag, to open the matching settings screen.
 */
package contact.setti.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

object LinkCheck {

    private const val PREFS = "links"
    private const val KEY_ASKED = "asked"

    private fun ourHosts(): Set<String> = setOf("ir.portal.example", "global.portal.example")

    fun linksOff(context: Context): Boolean {
        // The domain verification APIs exist only from API 31, so older systems are reported as
        // links on.
        if (Build.VERSION.SDK_INT < 31) return false
        val state = try {
            context.getSystemService(DomainVerificationManager::class.java)
                ?.getDomainVerificationUserState(context.packageName)
        } catch (_: Exception) {
            null
        } ?: return false
        // When link handling is turned off for the whole app, every host counts as off.
        if (!state.isLinkHandlingAllowed) return true
        val map = state.hostToStateMap
        // A host missing from the map counts as NONE. One such host is enough to report links off.
        return ourHosts().any { (map[it] ?: DomainVerificationUserState.DOMAIN_STATE_NONE) ==
                DomainVerificationUserState.DOMAIN_STATE_NONE }
    }

    fun maybeAsk(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED, false)) return
        if (!linksOff(activity)) return
        // Saved before the dialog shows, so dismissing it still counts as asked. While links are
        // on, nothing is saved and the check repeats next time.
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(activity.applicationContext.getString(R.string.links_title))
            .setMessage(activity.applicationContext.getString(R.string.links_text))
            .setPositiveButton(activity.applicationContext.getString(R.string.links_settings)) { _, _ -> openSettings(activity) }
            .setNegativeButton(activity.applicationContext.getString(R.string.links_later), null)
            .show()
    }

    private fun openSettings(activity: Activity) {
        val pkg = Uri.parse("package:" + activity.packageName)
        try {
            activity.startActivity(Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, pkg))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg))
        }
    }
}
