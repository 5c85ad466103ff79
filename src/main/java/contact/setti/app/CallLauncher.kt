/*
 * Turns a call link of the form /s-{id}?jwt=... on a known host into a started CallActivity.
 * isRoom decides whether a link qualifies. launch builds the SDK conference options from the link,
 * adds host-only toolbar buttons when the JWT payload marks the user as moderator, and applies
 * config overrides from the URL fragment. It then passes the options, the network caption and, for
 * moderators only, the room link as extras. launch also sets a flag that consumeEnded reports once
 * afterwards.
 */
package contact.setti.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64

import java.net.URL
import java.net.URLDecoder

import kotlin.reflect.KClass

import org.jitsi.meet.sdk.JitsiMeet
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.json.JSONObject

object CallLauncher {

    /**
     * The whole path must be one segment: s- followed by 4 to 40 lowercase letters or digits;
     * group 1 is the room name without the slash.
     */
    private val ROOM = Regex("^/(s-[0-9a-z]{4,40})$")

    /** A call link on one of our hosts: {host}/s-{id}?jwt=... */
    fun isRoom(uri: Uri): Boolean =
        Hosts.isOurs(uri) && ROOM.matches(uri.path ?: "") && uri.getQueryParameter("jwt") != null

    /**
     * Opens the call in CallActivity. Fragment params config.* and
     * userInfo.displayName become config overrides.
     */
    fun launch(activity: Activity, uri: Uri) {
        // Assumes a path that isRoom accepted; for any other path find returns null and the !!
        // throws.
        val room = ROOM.find(uri.path ?: "")!!.groupValues[1]

        val builder = JitsiMeetConferenceOptions.Builder()
            .setServerURL(URL("https://${uri.host}"))
            .setRoom(room)
            .setToken(uri.getQueryParameter("jwt"))
            .setFeatureFlag("welcomepage.enabled", false)
            .setFeatureFlag("invite.enabled", false)
            .setFeatureFlag("add-people.enabled", false)
            .setFeatureFlag("prejoinpage.enabled", false)
            .setFeatureFlag("pip.enabled", true)
            .setFeatureFlag("call-integration.enabled", true)
            .setFeatureFlag("calendar.enabled", false)
            // The same jwt is passed as the token and read here; a missing or malformed token
            // yields false, so no host buttons are added.
            val isModerator = isModerator(uri.getQueryParameter("jwt"))
            // host-only toolbar buttons
            val toolbarButtons = ArrayList<Bundle>()
            if (isModerator) {
                toolbarButtons.add(Bundle().apply {
                    putString("id", GuestLink.BUTTON)
                    putString("text", GuestLink.label(uri.getQueryParameter("lang")))
                    putString("icon", "https://${uri.host}/app/static/call/guest-link.png")
                })
            }
            // The record button needs both the moderator flag and OwnRecord.marker returning host
            // for the setti.ownRecord fragment value, which is null when the param is absent.
            if (OwnRecord.marker(fragmentParams(uri.encodedFragment)
                    .firstOrNull { it.first == "setti.ownRecord" }?.second) == "host" &&
                isModerator)
                toolbarButtons.add(Bundle().apply {
                    putString("id", OwnRecord.BUTTON)
                    putString("text",
                        OwnRecord.text("record", uri.getQueryParameter("lang")))
                    putString("icon", "https://${uri.host}/app/static/call/record.png")
                })
            // Without host buttons the override is not set at all.
            if (toolbarButtons.isNotEmpty())
                builder.setConfigOverride("customToolbarButtons", toolbarButtons)

            // Each occurrence is passed to setOverride in order; keys other than config.* and
            // userInfo.displayName are ignored.
            for ((k, raw) in fragmentParams(uri.encodedFragment)) {
                when {
                    k.startsWith("config.") ->
                        setOverride(builder, k.removePrefix("config."), raw)
                    k == "userInfo.displayName" ->
                        setOverride(builder, "defaultLocalDisplayName", raw)
                }
            }

        SettiApp.apply(activity, uri.getQueryParameter("lang"))
        // Set before the activity starts, so a following consumeEnded call sees this launch.
        inCall = true
        CallLog.started(uri)
        // EXTRA_ROOM is null for non-moderators, which makes CallActivity ignore toolbar button
        // events; without lang the link ends in lang= with an empty value.
        activity.startActivity(
            Intent(activity, CallActivity::class.java)
                .setAction(CallActivity.ACTION_CONFERENCE)
                .putExtra(CallActivity.EXTRA_OPTIONS, builder.build())
                .putExtra(CallActivity.EXTRA_MARK, networkMark(uri))
                .putExtra(
                    CallActivity.EXTRA_ROOM,
                    if (isModerator)
                        "https://${uri.host}/$room?lang=${uri.getQueryParameter("lang") ?: ""}"
                    else null,
                ),
        )
    }

    /**
     * The caption under the call mark: national network or global
     * internet, in the link's language.
     */
    fun networkMark(uri: Uri): String {
        // Only the two listed hosts count as the national network and every other host gets the
        // global caption; an unknown or missing lang falls to the last branch.
        val national = uri.host == "net-a.example" || uri.host == "net-b.example"
        return when (uri.getQueryParameter("lang")) {
            "de" -> if (national) "Nationales Netz" else "Globales Internet"
            "fa" -> if (national) "شبکه ملی" else "اینترنت جهانی"
            "ru" -> if (national) "Национальная сеть" else "Глобальный интернет"
            "fr" -> if (national) "Réseau national" else "Internet mondial"
            "ar" -> if (national) "الشبكة الوطنية" else "الإنترنت العالمي"
            else -> if (national) "NIN" else "Global"
        }
    }

    /** Reads context.user.moderator from the JWT payload. */
    fun isModerator(jwt: String?): Boolean = try {
        // Decodes the second dot-separated JWT segment, the payload, as unpadded URL-safe Base64.
        // A null token, a token without a dot, bad Base64 or missing context or user objects all
        // throw and end in false.
        val payload = String(
            Base64.decode(jwt!!.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
        )
        // Accepts a boolean true or the string "true"; a missing key, for which opt gives null, or
        // any other value is false.
        when (JSONObject(payload).getJSONObject("context").getJSONObject("user").opt("moderator")) {
            true, "true" -> true
            else -> false
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Returns Unit once after a call was launched, then null until the
     * next launch.
     */
    @Volatile private var inCall = false

    /**
     * Reading clears the flag, so two calls after one launch give Unit and then null.
     */
    fun consumeEnded(): Unit? = if (inCall) { inCall = false; Unit } else null

    /**
     * Splits on &, drops pieces without =, and splits each piece at the first = only, so a=b%3Dc=d
     * becomes (a, b=c=d); null or empty input gives an empty list, and URLDecoder turns + into a
     * space.
     */
    private fun fragmentParams(encoded: String?): List<Pair<String, String>> =
        (encoded ?: "").split("&").filter { "=" in it }
            .map { pair ->
                val (k, v) = pair.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

    /** App config values are raw serialized JSON: true / 123 / "string". */
    private fun setOverride(b: JitsiMeetConferenceOptions.Builder, key: String, raw: String) {
        // For example, true gives Boolean true, 42 gives Int 42, and "hi" in quotes gives hi.
        // 99999999999 overflows Int, so toIntOrNull is null and it is passed on as the raw string,
        // as is TRUE.
        when {
            raw == "true" || raw == "false" -> b.setConfigOverride(key, raw.toBoolean())
            raw.toIntOrNull() != null -> b.setConfigOverride(key, raw.toInt())
            // The length check keeps a lone quote character from matching, since it both starts
            // and ends with a quote; only escaped quotes are unescaped, and other backslash
            // sequences stay as written.
            raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2 ->
                b.setConfigOverride(key, raw.substring(1, raw.length - 1).replace("\\\"", "\""))
            else -> b.setConfigOverride(key, raw)
        }
    }

    private fun sdk(): KClass<JitsiMeet> = JitsiMeet::class
}
