/*
 * Follows room links from the portal's app page into CallActivity and checks what that path does.
 * It checks the options a link becomes, the permission and warm-up dialogs that may come before
 * the call, the call screen's mark and toolbar buttons against the stub portal, and what the app
 * does when the call is over. join starts MainActivity, follows a link and returns the intent it
 * started. ready pre-grants camera and microphone and marks the warm-up as taken, so a call starts
 * at once. click presses a button on the latest dialog of either AlertDialog kind, then lets the
 * stub run briefly.
 */
package contact.setti.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import java.util.Locale
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.portal.StubPortal

class CallTest : AppTest() {

    /**
     * A room link is one path segment on the meeting host. A jwt query parameter is added per
     * test.
     */
    private val room = "https://meet.meeting.example/s-abcd1234"

    /** The warm-up was taken before. */
    private fun warmedUp() = app.getSharedPreferences("av", Context.MODE_PRIVATE).edit().putBoolean("checked", true).apply()

    private fun ready() {
        grant()
        warmedUp()
    }

    /** MainActivity follows a room link; the intent it starts, if any. */
    private fun join(link: String) = start("https://ir.portal.example/app/").let { main ->
        assertTrue(main.follow(link))
        shadowOf(main.get()).nextStartedActivity
    }

    private fun options(call: Intent) =
        @Suppress("DEPRECATION") call.getParcelableExtra<JitsiMeetConferenceOptions>(CallActivity.EXTRA_OPTIONS)!!

    private fun screen(call: Intent) = Robolectric.buildActivity(CallActivity::class.java, call).setup()

    /**
     * Toolbar buttons sit after the first child of the call screen's top LinearLayout, so index 0
     * is child 1.
     */
    private fun button(call: CallActivity, index: Int) =
        (call.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(1 + index) as Button

    private fun click(which: Int) {
        // The app may show either the AppCompat or the platform dialog, and each has its own
        // getButton.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        Host.settle(0.1)
    }

    @Test fun aRoomLinkStartsTheCallWithItsOptions() {
        ready()
        // The query carries jwt and lang, and the fragment carries settings. Booleans and numbers
        // arrive typed, a quoted value is JSON-unescaped, and a bare value stays a string.
        // userInfo.displayName becomes defaultLocalDisplayName with + as a space, and
        // setti.ownRecord=host asks for the record button.
        val call = join("$room?jwt=${jwt(true)}&lang=de#config.startWithAudioMuted=true&config.channelLastN=4" +
            "&config.subject=%22Team%20%5C%22A%5C%22%22&config.raw=abc&userInfo.displayName=Ann+B&setti.ownRecord=host&x=1")
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals(CallActivity.ACTION_CONFERENCE, call.action)
        val options = options(call)
        assertEquals("https://meet.meeting.example", options.serverURL.toString())
        assertEquals("s-abcd1234", options.room)
        assertEquals(jwt(true), options.token)
        // Prejoin is turned off and picture-in-picture is turned on, whatever the link says.
        assertFalse(options.featureFlags.getBoolean("prejoinpage.enabled", true))
        assertTrue(options.featureFlags.getBoolean("pip.enabled"))
        val config = options.config
        assertEquals(true, config.get("startWithAudioMuted"))
        assertEquals(4, config.get("channelLastN"))
        assertEquals("Team \"A\"", config.get("subject"))
        assertEquals("abc", config.get("raw"))
        assertEquals("Ann B", config.get("defaultLocalDisplayName"))
        @Suppress("DEPRECATION")
        val buttons = config.getParcelableArrayList<Bundle>("customToolbarButtons")!!
        // A moderator gets the guest-link button first and the record button second. Their labels
        // follow the link's lang, hence the German text.
        assertEquals(listOf(GuestLink.BUTTON, OwnRecord.BUTTON), buttons.map { it.getString("id") })
        assertEquals("Gastlink", buttons[0].getString("text"))
        assertEquals("Globales Internet", call.getStringExtra(CallActivity.EXTRA_MARK))
        // The room link handed to the call keeps lang but loses the jwt.
        assertEquals("$room?lang=de", call.getStringExtra(CallActivity.EXTRA_ROOM))
        // lang=de also switches the process's default locale.
        assertEquals("de", Locale.getDefault().language)
    }

    @Test fun aGuestGetsNoHostButtonsAndNoRoomLink() {
        ready()
        // Even with setti.ownRecord=host, a non-moderator token gets no custom buttons and no room
        // link. Without lang, the mark text is the plain "Global".
        val call = join("$room?jwt=${jwt(false)}#setti.ownRecord=host")
        assertNull(options(call).config.get("customToolbarButtons"))
        assertNull(call.getStringExtra(CallActivity.EXTRA_ROOM))
        assertEquals("Global", call.getStringExtra(CallActivity.EXTRA_MARK))
        // A value that is not a three-part token is never a moderator.
        assertFalse(CallLauncher.isModerator("not-a-token"))
    }

    @Test fun roomLinksAreOnlyOneSegmentOnOurHostsWithAToken() {
        fun room(s: String) = CallLauncher.isRoom(Uri.parse(s))
        // Each false case breaks one rule: there is no jwt, another host, plain http, two
        // segments, uppercase, or a segment too short.
        assertTrue(room("$room?jwt=x"))
        assertFalse(room("$room?lang=en"))
        assertFalse(room("https://elsewhere.example/s-abcd1234?jwt=x"))
        assertFalse(room("http://meet.meeting.example/s-abcd1234?jwt=x"))
        assertFalse(room("https://meet.meeting.example/app/s-abcd1234?jwt=x"))
        assertFalse(room("https://meet.meeting.example/s-ABCD1234?jwt=x"))
        assertFalse(room("https://meet.meeting.example/s-abc?jwt=x"))
    }

    /** How many calls the activity started since last asked. */
    private fun calls(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.count { it.component?.className == CallActivity::class.java.name }

    /** The system's answer to the permission request. */
    private fun refuse(activity: Activity, result: Int = PackageManager.PERMISSION_DENIED) {
        // This answers the pending permission request the way the system does. It returns a result
        // intent that carries the requested names and one result per permission, for both camera
        // and microphone.
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).lastRequestedPermission.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result, result)))
    }

    @Test fun refusedPermissionsOfferTheChoicesAndAGrantOnReturnStartsTheCallOnce() {
        warmedUp()
        val main = start("https://ir.portal.example/app/")
        val activity = main.get()
        val rationale = { show: Boolean ->
            for (p in arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO))
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(p, show)
        }
        // When the rationale may be shown, a refusal offers allow, join without, or cancel. Once
        // it may no longer be shown, the same refusal shows the blocked text, and its positive
        // button opens the app's settings.
        rationale(true)
        main.follow("$room?jwt=${jwt(false)}")
        refuse(activity)
        val texts = { res: Int -> app.getString(res) }
        assertEquals(listOf(texts(R.string.perm_title), texts(R.string.perm_denied), "[${texts(R.string.perm_allow)}]",
            "[${texts(R.string.perm_join_without)}]", "[${texts(R.string.perm_cancel)}]"), Host.dialog())
        click(AlertDialog.BUTTON_POSITIVE)
        rationale(false)
        refuse(activity)
        assertEquals(texts(R.string.perm_blocked), Host.dialog()!![1])
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Granting while the activity is stopped, then returning, starts the waiting call exactly
        // once. A later pause and resume starts nothing more.
        main.pause().stop()
        grant()
        main.restart().resume()
        assertEquals(1, calls(activity))
        main.pause().resume()
        assertEquals(0, calls(activity))
        // Joining without them starts the call; cancelling leaves none waiting.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        main.follow("$room?jwt=${jwt(false)}")
        refuse(activity)
        // The neutral button is "join without", which starts the call despite the refusal.
        click(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(1, calls(activity))
        main.follow("$room?jwt=${jwt(false)}")
        refuse(activity)
        // The negative button is cancel. After that, even granting and resuming finds no call
        // waiting.
        click(AlertDialog.BUTTON_NEGATIVE)
        grant()
        main.pause().resume()
        assertEquals(0, calls(activity))
    }

    @Test fun theWarmUpIsOfferedUntilTakenAndTheCallFollowsEitherAnswer() {
        grant()
        val main = start("https://ir.portal.example/app/")
        main.follow("$room?jwt=${jwt(false)}")
        // Until the "av" flag is set, a room link first offers the warm-up. Declining still starts
        // the call.
        assertEquals(app.getString(R.string.check_title), Host.dialog()!![0])
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(CallActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        main.follow("$room?jwt=${jwt(false)}")
        click(AlertDialog.BUTTON_POSITIVE)
        // Taking the warm-up starts the call only after the check, so the test waits for it. Then
        // it finds the flag set.
        assertTrue(Host.settle { shadowOf(main.get()).peekNextStartedActivity() != null })
        assertTrue(app.getSharedPreferences("av", Context.MODE_PRIVATE).getBoolean("checked", false))
        // Clearing the old dialogs lets the null check prove that no new warm-up offer appears.
        ShadowDialog.reset()
        main.follow("$room?jwt=${jwt(false)}")
        assertNull(Host.dialog())
    }

    @Test fun theCallScreenMarkStaysClearOfTheBarsAndTouchesAndClosesWithTheRoom() {
        ready()
        val call = screen(join("$room?jwt=${jwt(false)}&lang=fr")).get()
        Host.settle(0.5)
        val mark = Host.find(call.window.decorView) { it is LinearLayout && (it as LinearLayout).getChildAt(0) is ImageView }!!
        val density = call.resources.displayMetrics.density
        // The mark keeps at least 60 dp from the top, whatever the density.
        assertTrue((mark.layoutParams as FrameLayout.LayoutParams).topMargin >= (60 * density).toInt())
        assertFalse(mark.isClickable)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, mark.importantForAccessibility)
        // Picture-in-picture hides the mark, and leaving it shows the mark again.
        call.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(View.GONE, mark.visibility)
        call.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(View.VISIBLE, mark.visibility)
        // A dropped connection leaves the screen open. A destroyed conference finishes it and
        // hides its content.
        call.onConferenceTerminated(hashMapOf("error" to "connection.dropped"))
        assertFalse(call.isFinishing)
        call.onConferenceTerminated(hashMapOf("error" to "conference.destroyed"))
        assertTrue(call.isFinishing)
        assertEquals(View.INVISIBLE, call.findViewById<View>(android.R.id.content).visibility)
    }

    @Test fun theGuestLinkButtonMakesALinkAndAFailureSpeaksTheRoomsLanguage() {
        ready()
        val call = screen(join("$room?jwt=${jwt(true)}&lang=de")).get()
        val guest = button(call, 0)
        assertEquals("Gastlink", guest.text)
        guest.performClick()
        assertTrue(Host.settle { Host.dialog() != null })
        val shown = Host.dialog()!!
        // The stub portal answers with a link under /g/ on the meeting host, and the dialog offers
        // Share, Copy and Close.
        assertTrue(shown[1], shown[1].contains(Regex("https://meet\\.meeting\\.example/g/[0-9a-f]+$")))
        assertEquals(listOf("[Share]", "[Copy]", "[Close]"), shown.takeLast(3))
        ShadowDialog.getLatestDialog().dismiss()
        // With the meeting host down, the error uses the room's lang=de and not the device
        // language.
        System.setProperty("stub.portal.down", "meet.meeting.example")
        guest.performClick()
        assertTrue(Host.settle { Host.dialog() != null })
        assertTrue(Host.dialog()!![1].startsWith("Der Gastlink konnte nicht erstellt werden."))
    }

    @Test fun theRecordButtonStartsThenConfirmsTheStopAndShowsErrors() {
        ready()
        val call = screen(join("$room?jwt=${jwt(true)}#setti.ownRecord=host")).get()
        val record = button(call, 1)
        fun press(): List<String> {
            ShadowDialog.reset()
            record.performClick()
            assertTrue(Host.settle { Host.dialog() != null })
            return Host.dialog()!!
        }
        // Idle: started at once, with a short note.
        assertTrue(press().none { it.startsWith("[") })
        // Recording: the stop is confirmed first.
        press()
        click(AlertDialog.BUTTON_POSITIVE)
        Host.settle(1.0)
        assertTrue(press().none { it.startsWith("[") })
        System.setProperty("stub.portal.down", "meet.meeting.example")
        // With the stub down, the press ends in an error text instead of a note.
        val failed = press(); assertTrue(failed.toString(), failed[0].startsWith("Die App ist nicht erreichbar."))
    }

    @Test fun afterTheCallTheEndedPageLoadsAndTheLogIsSentMasked() {
        warmedUp()
        // The log directory is emptied, so the file counts below start from zero.
        StubPortal.logs.deleteRecursively()
        val main = start("https://ir.portal.example/app/")
        val token = jwt(true)
        main.follow("$room?jwt=$token")
        // Granted: the call starts on the way back to onResume, and has not ended there.
        main.pause()
        grant()
        refuse(main.get(), PackageManager.PERMISSION_GRANTED)
        main.resume()
        assertEquals(1, calls(main.get()))
        assertEquals("https://ir.portal.example/app/", main.loaded)
        main.pause().stop()
        // This line reaches the sent log, which must keep the tag but mask both the token and the
        // password.
        Log.i("SettiTest", "joined with jwt=$token and password=hunter2")
        // Coming back from the call replaces the page with the ended page and uploads one log.
        main.restart().resume()
        assertEquals("https://ir.portal.example/s/ended", main.loaded)
        assertTrue(Host.settle { StubPortal.logs.listFiles()?.isNotEmpty() == true })
        val sent = StubPortal.logs.listFiles()!!.single().readText()
        assertTrue(sent.contains("SettiTest"))
        assertFalse(sent.contains(token) || sent.contains("hunter2"))
        // Once that return has been handled, an ordinary stop and restart keeps whatever page is
        // loaded.
        main.web.loadUrl("https://ir.portal.example/app/")
        main.pause().stop().restart().resume()
        assertEquals("https://ir.portal.example/app/", main.loaded)
        // Back from a call into a recreated activity.
        main.follow("$room?jwt=$token")
        main.pause().stop()
        // The WebView saves the page it holds, as on a phone.
        shadowOf(main.web).pushEntryToHistory("https://ir.portal.example/app/")
        main.recreate()
        assertEquals("https://ir.portal.example/s/ended", main.loaded)
        assertTrue(Host.settle { StubPortal.logs.listFiles()!!.size == 2 })
        // Opted out in the link: no log.
        main.follow("$room?jwt=$token#setti.callLog=false")
        main.pause().stop().restart().resume()
        Host.settle(1.0)
        assertEquals(2, StubPortal.logs.listFiles()!!.size)
    }
}
