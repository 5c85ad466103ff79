package contact.setti.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.TimeZone

object Sso {
    const val SCHEME = "setticontact"

    private const val PREFS = "sso"
    private const val KEY = "verifier"

    fun isStart(uri: Uri) = Hosts.isOurs(uri) && uri.path == "/app/sso/login/"
    /**
     * Only the custom scheme with host "sso" counts as a return; the path and query are not
     * checked here.
     */
    fun isReturn(uri: Uri?) = uri != null && uri.scheme == SCHEME && uri.host == "sso"

    private fun b64(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    // Opens the login page in a Custom Tab with the SHA-256 challenge of a fresh random verifier;
    // the verifier itself stays in the prefs until the return.
    fun start(activity: Activity, host: String) {
        // 32 random bytes in unpadded URL-safe Base64 give a 43-character verifier.
        val verifier = ByteArray(32).also(SecureRandom()::nextBytes).let(::b64)
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, verifier).apply()
        // The hash is taken over the text of the verifier, not the raw random bytes, and is
        // encoded the same way.
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).let(::b64)
        val uri = Uri.parse("https://$host/app/sso/login/").buildUpon()
            .appendQueryParameter("app", challenge)
            .appendQueryParameter("tz", TimeZone.getDefault().id)
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).putExtras(
            Bundle().apply {
                putBinder("android.support.customtabs.extra.SESSION", null)   // marks the intent as a Custom Tab
            },
        ).putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", ContextCompat.getColor(activity, R.color.bg))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no app can open the page
        }
    }

    // Builds the handoff URL from the returned token and the stored verifier, which is used up here.
    // Null when no login was started or the return carries no token.
    fun handoffUrl(context: Context, data: Uri, host: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns without changing the preferences when no login is pending.
        val verifier = prefs.getString(KEY, null) ?: return null
        // The verifier is removed before the token is checked, so a return without "t" still uses
        // up the pending login.
        prefs.edit().remove(KEY).apply()
        return Uri.parse("https://$host/app/sso/app/").buildUpon()
            .appendQueryParameter("t", data.getQueryParameter("t") ?: return null)
            .appendQueryParameter("v", verifier)
            .build().toString()
    }
}
