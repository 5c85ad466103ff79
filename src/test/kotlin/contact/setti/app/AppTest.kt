/*
 * A base class the Robolectric tests extend, which boots the stub host before each test and clears
 * the stub.portal.down property after it. start launches MainActivity, optionally with a data URI,
 * and runs it through setup. The extensions read the activity's WebView and the last URL it
 * loaded, and follow hands a link to its WebViewClient. request, grant and jwt build the inputs
 * the tests need: a main-frame GET, camera and microphone grants, and an unsigned token with a
 * moderator flag.
 */
package contact.setti.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.host.Host

/** What every test shares: the stub portal, the app, and the page's part in the WebView. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun boot() = Host.boot()

    /**
     * Tests set this property to make a stub host fail, so it is cleared to keep one test's outage
     * out of the next.
     */
    @After fun up() { System.clearProperty("stub.portal.down") }

    fun start(data: String? = null, intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.apply { data?.let { setData(Uri.parse(it)) } }).setup()

    val ActivityController<MainActivity>.web: WebView get() = Host.web(get())
    /**
     * This is null until the WebView has been asked to load something, which awaitPage waits for.
     */
    val ActivityController<MainActivity>.loaded: String? get() = shadowOf(web).lastLoadedUrl

    /** Runs until the WebView is asked for a page; that page. */
    fun ActivityController<MainActivity>.awaitPage(): String? { Host.settle { loaded != null }; return loaded }

    /**
     * This returns true when the app's client takes the link over instead of letting the WebView
     * load it.
     */
    fun ActivityController<MainActivity>.follow(url: String) =
        web.webViewClient.shouldOverrideUrlLoading(web, request(url))

    fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Header and payload are base64url without padding or wraps, and only the moderator claim
     * varies. The third part is a fixed string, not a computed signature.
     */
    fun jwt(moderator: Boolean): String {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return b64("""{"alg":"HS256"}""") + "." + b64("""{"context":{"user":{"moderator":$moderator}}}""") + ".c2lnbmF0dXJl"
    }
}
