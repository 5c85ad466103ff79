/*
 * Drives the app's shell through Robolectric, covering the saved language, the start-up splash,
 * and the choice between the two portal hosts. It also covers link routing, moving to the partner
 * host, the sign-in handoff and cookie carrying, page colours, back, file picking, renderer
 * crashes, the link-verification prompt, notifications and push sync. Each test starts
 * MainActivity through the base class's helpers. It then calls the WebViewClient and
 * WebChromeClient callbacks by hand, because the shadow WebView renders nothing. Timers fire only
 * when the main looper is idled, directly or through Host.settle. A host named in the
 * stub.portal.down property is expected not to answer, so the shell should pick the other host.
 */
package contact.setti.app

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.host.Host

class ShellTest : AppTest() {

    @Test fun languageIsSavedAppliedAndReappliedAtStart() {
        SettiApp.apply(app, "fa")
        assertEquals("fa", Locale.getDefault().language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.resources.configuration.layoutDirection)
        // The test expects "pt" to be refused, so the language saved and applied by the first call
        // stays "fa".
        SettiApp.apply(app, "pt")
        assertEquals("fa", Locale.getDefault().language)
        // The default is reset to English, so the last assertion can only pass if the saved choice
        // is read back and applied again.
        Locale.setDefault(Locale.ENGLISH)
        // The next start: attachBaseContext reads the saved language.
        val attach = android.content.ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
        // attachBaseContext is protected in ContextWrapper, so reflection is the way to call it on
        // a fresh SettiApp, which stands in for a new process.
        attach.isAccessible = true
        attach.invoke(SettiApp(), app.baseContext)
        assertEquals("fa", Locale.getDefault().language)
    }

    @Test fun startShowsSplashAndLoadsTheAddressThatAnswers() {
        System.setProperty("stub.portal.down", "ir.portal.example")
        val main = start()
        assertTrue(main.get().application is SettiApp)
        val root = main.get().findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        // While the splash covers the page, the content root holds two children.
        assertEquals(2, root.childCount)
        assertEquals("https://global.portal.example/", main.awaitPage())
        // The commit is reported by hand. One second of looper time then lets the splash's removal
        // run, which leaves one child.
        main.web.webViewClient.onPageCommitVisible(main.web, main.loaded)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, root.childCount)
        // The choice holds for the next start page.
        assertEquals("https://global.portal.example/", Portal.startUrl(app))
    }

    @Test fun aTurnBeforeAnyPageLoadedStillShowsTheSplashAndTheStartPage() {
        // Recreated at once: the WebView had no page to save.
        val main = start().recreate()
        val root = main.get().findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        // The splash still shows after the recreate.
        assertEquals(2, root.childCount)
        assertEquals("https://ir.portal.example/", main.awaitPage())
    }

    @Test fun ownLinkLoadsAtOnceAndAnotherHostGetsTheStartPage() {
        // A link on the app's own host is loaded at once, with its path and query intact. A link
        // on any other host is answered with the start page.
        assertEquals("https://nin.meeting.example/app/x?y=1", start("https://nin.meeting.example/app/x?y=1").loaded)
        assertEquals("https://ir.portal.example/", start("https://elsewhere.example/app/x").awaitPage())
    }

    @Test fun linksAreRouted() {
        val main = start("https://ir.portal.example/app/")
        // follow returns false when the WebView should keep the link, here the partner portal
        // host. It returns true when the shell takes it: a foreign host goes out as ACTION_VIEW,
        // and a path carrying a jwt leads to a runtime permission request.
        assertFalse(main.follow("https://global.portal.example/app/rooms/"))
        assertTrue(main.follow("https://elsewhere.example/a"))
        val out = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://elsewhere.example/a", out.dataString)
        assertTrue(main.follow("https://ir.portal.example/s-abcd1234?jwt=${jwt(false)}"))
        assertNotNull(shadowOf(main.get()).lastRequestedPermission)
    }

    @Test fun aFailedPageMovesOnceWithItsPath() {
        val main = start("https://ir.portal.example/app/rooms/?a=1")
        val client = main.web.webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // A failed subresource (main = false) leaves the page alone. The first main-frame failure
        // moves to the partner host with the same path and query. A failure there moves nothing
        // again, and Portal.host keeps the partner.
        client.onReceivedError(main.web, request(main.loaded!!, main = false), error)
        assertEquals("https://ir.portal.example/app/rooms/?a=1", main.loaded)
        client.onReceivedError(main.web, request(main.loaded!!), error)
        assertEquals("https://global.portal.example/app/rooms/?a=1", main.loaded)
        client.onReceivedError(main.web, request(main.loaded!!), error)
        assertEquals("https://global.portal.example/app/rooms/?a=1", main.loaded)
        assertEquals("global.portal.example", Portal.host(app))
    }

    @Test fun aSlowPageMovesAfterFifteenSeconds() {
        val main = start("https://ir.portal.example/app/")
        // onPageStarted arms the time limit. Sixteen seconds of looper time pass the
        // fifteen-second limit, and the page moves to the partner host.
        main.web.webViewClient.onPageStarted(main.web, main.loaded, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals("https://global.portal.example/app/", main.loaded)
    }

    @Test fun afterAWhileAwayAPageOnTheOutdatedAddressMoves() {
        val main = start("https://ir.portal.example/app/rooms/")
        // Two seconds let the start settle before the pause. The 31 seconds away, with the first
        // host now down, make the resume look again at the address.
        Host.settle(2.0)
        main.pause()
        System.setProperty("stub.portal.down", "ir.portal.example")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        main.resume()
        // settle waits, up to its default ten seconds, until the loaded URL leaves the outdated
        // host.
        Host.settle { main.loaded != "https://ir.portal.example/app/rooms/" }
        assertEquals("https://global.portal.example/app/rooms/", main.loaded)
    }

    @Test fun signInOpensTheLoginWithTheChallengeAndTheReturnHandsOff() {
        val main = start("https://ir.portal.example/app/")
        assertTrue(main.follow("https://ir.portal.example/app/sso/login/?next=%2Fapp%2F"))
        val tab = shadowOf(main.get()).nextStartedActivity
        // The verifier is kept in the "sso" preferences. The challenge sent in the "app" parameter
        // is its SHA-256 digest, encoded as URL-safe Base64 without padding or wrapping.
        val verifier = app.getSharedPreferences("sso", Context.MODE_PRIVATE).getString("verifier", null)!!
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals("ir.portal.example", tab.data!!.host)
        assertEquals("/app/sso/login/", tab.data!!.path)
        assertEquals(challenge, tab.data!!.getQueryParameter("app"))
        // The session extra means the login opens in a Custom Tab, not in the WebView.
        assertTrue(tab.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        // The returned token t is handed to the portal together with the stored verifier.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("setticontact://sso?t=tok")))
        assertEquals("https://ir.portal.example/app/sso/app/?t=tok&v=$verifier", main.loaded)
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("setticontact://sso?t=tok")))
        // A second return with the same token finds no verifier left, so it lands on the plain
        // login page.
        assertEquals("https://ir.portal.example/app/login/?host=1", main.loaded)
    }

    @Test fun loginCookiesCarryToThePartnerAddress() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://ir.portal.example", "session=a1")
        cookies.setCookie("https://ir.portal.example", "lang=fa")
        cookies.setCookie("https://global.portal.example", "lang=en")
        // Only cookies the partner host lacks are copied. session=a1 arrives, while global's own
        // lang=en beats ir's lang=fa.
        Portal.carryLogin("global.portal.example")
        val carried = cookies.getCookie("https://global.portal.example").split("; ").toSet()
        assertEquals(setOf("session=a1", "lang=en"), carried)
        Portal.carryLogin("elsewhere.example")
        // A host outside the portal pair gets no cookies.
        assertNull(cookies.getCookie("https://elsewhere.example"))
    }

    @Test fun pageColourIsKeptForTheNextStart() {
        val main = start("https://ir.portal.example/app/")
        main.web.loadUrl("https://elsewhere.example/")
        main.web.webViewClient.onPageFinished(main.web, "https://elsewhere.example/")
        // The script result arrives JSON-quoted as a CSS rgb string. It sets the status bar colour
        // even for a foreign page.
        shadowOf(main.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"rgb(18, 18, 18)\"")
        assertEquals(Color.rgb(18, 18, 18), main.get().window.statusBarColor)
        main.pause().stop().destroy()
        // The colour outlives the activity and is applied to the navigation bar at the next start.
        assertEquals(Color.rgb(18, 18, 18), start("https://ir.portal.example/app/").get().window.navigationBarColor)
    }

    @Test fun backGoesThroughHistoryThenCloses() {
        val main = start("https://ir.portal.example/app/")
        // While the WebView has history, back calls goBack once. Without history, back finishes
        // the activity.
        shadowOf(main.web).setCanGoBack(true)
        main.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.web).goBackInvocations)
        shadowOf(main.web).setCanGoBack(false)
        main.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(main.get().isFinishing)
    }

    @Test fun theFileChooserGetsThePickedFile() {
        val main = start("https://ir.portal.example/app/")
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("", "image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Returning true tells the WebView that the shell owns the callback. The picked Uri
        // reaches the callback as a one-element array.
        assertTrue(shadowOf(main.web).webChromeClient.onShowFileChooser(main.web, ValueCallback { picked = it }, params))
        val ask = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals("image/*", ask.intent.type)
        shadowOf(main.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/1")))
        assertEquals(listOf(Uri.parse("content://x/1")), picked?.toList())
    }

    @Test fun aCrashedPageReopensOnTheSamePage() {
        val main = start("https://ir.portal.example/app/rooms/")
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The crash is reported as handled. The shell starts a new activity on the current page
        // and finishes this one.
        assertTrue(main.web.webViewClient.onRenderProcessGone(main.web, detail))
        val again = shadowOf(main.get()).nextStartedActivity
        assertEquals("https://ir.portal.example/app/rooms/", again.dataString)
        assertTrue(main.get().isFinishing)
    }

    @Test fun linkCheckAsksOnceWhenHostsAreNotVerified() {
        // Only one portal host counts as verified, so the first start should show the links
        // prompt, read by its title.
        Host.verifiedHosts("ir.portal.example")
        start().awaitPage()
        Host.settle(1.0)
        assertEquals(app.getString(R.string.links_title), Host.dialog()?.first())
        // The dialog record is cleared, so the second start's null proves the prompt is not shown
        // again.
        ShadowDialog.reset()
        start().awaitPage()
        Host.settle(1.0)
        assertNull(Host.dialog())
    }

    @Test fun aPageNotificationOpensItsPageWhenTapped() {
        val main = start("https://ir.portal.example/app/")
        // The page reaches notifications through the "SettiPush" JavaScript interface.
        val bridge = shadowOf(main.web).getJavascriptInterface("SettiPush") as Push.Bridge
        bridge.notify("Call", "Ann is calling", "https://elsewhere.example/x")
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // A notification whose link points to a foreign host is not posted.
        assertEquals(0, notifications.allNotifications.size)
        bridge.notify("Call", "Ann is calling", "https://global.portal.example/app/calls/7")
        bridge.notify("Chat", "Bob wrote", "https://global.portal.example/app/chat/")
        assertEquals(2, notifications.allNotifications.size)
        val call = notifications.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Call" }
        val tap = shadowOf(call.contentIntent).savedIntent
        // Tapping the call notification's saved intent loads its page in the running activity. The
        // same intent loads that page again on a cold start.
        main.newIntent(tap)
        assertEquals("https://global.portal.example/app/calls/7", main.loaded)
        main.pause().stop().destroy()
        assertEquals("https://global.portal.example/app/calls/7", start(intent = tap).awaitPage())
    }

    @Test fun pushSyncTellsOurPagesOnly() {
        val main = start("https://ir.portal.example/app/")
        main.web.webViewClient.onPageFinished(main.web, main.loaded)
        // On the app's own pages, finishing a load runs window.settiPush(true). Foreign pages get
        // no such script.
        assertTrue(shadowOf(main.web).lastEvaluatedJavascript.contains("window.settiPush(true)"))
        main.web.loadUrl("https://elsewhere.example/")
        main.web.webViewClient.onPageFinished(main.web, "https://elsewhere.example/")
        assertFalse(shadowOf(main.web).lastEvaluatedJavascript.contains("settiPush"))
    }
}
