/*
 * Hosts the portal site in a single WebView, wrapped in a pull-to-refresh container inside a
 * FrameLayout that can also carry a splash overlay. Page navigation is routed by the
 * WebViewClient: sign-in starts go to Sso, room links go into the call path, links to other hosts
 * leave the app, and our own links load in place. A watchdog on the main handler, together with
 * movedOnce, gives a portal page one chance to move to the other address when it is slow or fails.
 * A call passes through the permission request, then an optional one-time camera and microphone
 * warm-up, then CallLauncher.launch. pendingCall and callAfterWarmUp carry a call across dialogs
 * and pauses, and onResume picks them up again.
 */
package contact.setti.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    /**
     * Created once in onCreate and used by every other method. After onRenderProcessGone destroys
     * it, the activity finishes rather than building a new one.
     */
    private lateinit var web: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var root: FrameLayout
    /**
     * Runs the load watchdog, the splash limit and the camera timeout. onDestroy cancels the first
     * two.
     */
    private val main = Handler(Looper.getMainLooper())
    // If the start page has not finished loading within LOAD_LIMIT_MS, move to the
    // other address. Once only, so it cannot loop.
    private val watchdog = Runnable { moveToOther("slow") }
    /**
     * Set only by moveToOther and cleared only by recheck. While it is set, onPageStarted arms no
     * watchdog and moveToOther returns at once.
     */
    private var movedOnce = false

    /**
     * Non-null exactly while an overlay is up. hideSplash clears it before the fade starts, and
     * recheck reads it to stay out of the way.
     */
    private var splash: View? = null
    private val splashLimit = Runnable { hideSplash() }

    /**
     * The page's open file-chooser request. It must be answered exactly once, with a list or null,
     * so it is cleared after each answer.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A room waiting on camera and microphone permission. It is cleared when the call goes ahead,
     * when the user joins without them, or when the user cancels.
     */
    private var pendingCall: Uri? = null
    /**
     * A room whose warm-up finished while the activity was not in front. onResume launches it and
     * clears it.
     */
    private var callAfterWarmUp: Uri? = null
    private var warmingUp = false
    /**
     * elapsedRealtime at the last onPause. It stays 0 until the first pause, so the first resume
     * counts as zero time away.
     */
    private var pausedAt = 0L
    /**
     * Keeps a second portal check from starting while one is still in flight.
     */
    private var rechecking = false
    /**
     * Whether the activity was stopped or recreated since it last resumed. A call can only have
     * run in front of it then; one launched on the way to onResume has not ended yet.
     */
    private var stopped = false

    // Camera and microphone, asked for before a call.
    private val av = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stopped = savedInstanceState != null

        web = WebView(this)
        refresh = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            // The spinner this starts is stopped in onPageFinished.
            setOnRefreshListener { web.reload() }
        }
        // The splash sits on top of the WebView, not instead of it, so the
        // portal check can run behind it.
        root = FrameLayout(this).apply {
            addView(refresh, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)

        // A neutral colour until a remembered page colour is applied below.
        refresh.setBackgroundColor(ContextCompat.getColor(this, R.color.bg))

        // Keep the content clear of the status bar, the navigation bar, the cutout and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(refresh) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
            )
            // The padding goes on refresh, not on root, so the splash overlay still covers the
            // whole window. CONSUMED keeps the insets from reaching the WebView again.
            v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Picks the bar icon shade from night mode for now. applyBarColour later sets it from the
        // real background luminance.
        val dark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, refresh).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }

        // Draw the bars in the page's own colour, remembered so the next launch
        // does not flash the wrong one while the page loads.
        val page = getSharedPreferences("page", MODE_PRIVATE)
        // The default of 0 is never used, because contains is checked first.
        if (page.contains("bg")) applyBarColour(page.getInt("bg", 0))

        // The page's bridge to push, see Push.Bridge.
        web.addJavascriptInterface(Push.Bridge(this), "SettiPush")

        RecordingConvert.install(this, web)

        @Suppress("SetJavaScriptEnabled")
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Lets page media start without a tap on the page.
            mediaPlaybackRequiresUserGesture = false
            // Marks the app in the page's user agent.
            userAgentString = "$userAgentString SettiApp/1.0.3 (cantabile)"
        }
        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {

            // The order of the checks matters. A room link on our own host must be caught before
            // the host test, or it would just load in the WebView. Returning false lets the
            // WebView load our own pages itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // A page asks for the browser sign-in rather than the in-app picker.
                if (Sso.isStart(uri)) {
                    // Falls back to the portal's current host when the link has no host.
                    Sso.start(this@MainActivity, uri.host ?: Portal.host(this@MainActivity))
                    return true
                }
                // Room links join the call from here.
                if (CallLauncher.isRoom(uri)) {
                    startCall(uri)
                    return true
                }
                // A link that is not ours opens outside the app.
                if (!Hosts.isOurs(uri)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: ActivityNotFoundException) {
                        // Nothing can open it. Staying put is better than crashing.
                    }
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each start cancels the previous timer, so at most one watchdog is pending at any
                // time.
                main.removeCallbacks(watchdog)
                // Only a page on the portal's current host is timed, and only
                // until the first move to the other address.
                if (!movedOnce && url != null && Uri.parse(url).host == Portal.host(this@MainActivity)) {
                    main.postDelayed(watchdog, LOAD_LIMIT_MS)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page triggers the move. Errors on images or scripts are
                // ignored.
                if (request.isForMainFrame) moveToOther("error ${error.errorCode}")
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                // Hide the splash as soon as the page is visible, not only once
                // it has finished loading.
                hideSplash()
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // This WebView cannot be used again. Bring up a fresh activity,
                // on the same page if it was one of ours.
                Log.w("SettiApp", "page process gone (crashed=${detail.didCrash()}), reopening")
                // listed is null when the page was not ours. The new activity then gets no data
                // and takes the normal start path: splash, portal check and start page.
                val listed = view.url?.let { Uri.parse(it).takeIf(Hosts::isOurs) }
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                // CLEAR_TOP lets the fresh activity replace this one, which then finishes right
                // after.
                startActivity(Intent(this@MainActivity, MainActivity::class.java)
                    .setData(listed)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
                // Returning true reports the crash as handled, so the app process is not killed
                // along with the page.
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                main.removeCallbacks(watchdog)
                hideSplash()
                refresh.isRefreshing = false
                // Writes cookies to storage now, so a login survives the process being killed.
                CookieManager.getInstance().flush()
                // Take the page's own colour, so the status bar disappears into it.
                followPageColours(view)
                // Going back from the ended page should not lead into the call
                // that ended.
                if (url != null && Uri.parse(url).path == "/s/ended") {
                    view.clearHistory()
                }
                // Runs after every finished page, ours or not.
                Push.sync(this@MainActivity, view)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // A new chooser arriving before the old one was answered releases the old one with
                // null.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                pickFile.launch(params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*")
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // finish runs only when the WebView has no history left to go back through.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // The browser sign-in coming back.
        if (Sso.isReturn(intent?.data)) {
            // Returns before the when, so a sign-in return gets no splash, no state restore and no
            // portal check.
            ssoReturn(intent.data!!)
            return
        }

        when {
            // The activity was recreated and the WebView restores its own page. With no page saved
            // (turned before one loaded), it starts as a launch does.
            savedInstanceState != null && web.restoreState(savedInstanceState) != null -> Unit
            // A launch that carries its own link goes straight to it instead of
            // flashing the start page first. The portal check still runs behind it.
            hasOwnLink(intent) -> {
                open(intent)
                // The result is not used here. The check still runs for its own effect inside
                // Portal.
                Portal.check(this) {}
            }
            else -> {
                showSplash(root)
                // A room link at launch starts the call; a recreated activity started it already.
                if (savedInstanceState == null) intent?.data?.takeIf(CallLauncher::isRoom)?.let(::startCall)
                Portal.check(this) {
                    // The check can answer after the activity has gone.
                    if (isFinishing || isDestroyed) return@check
                    // A tapped notification's page wins over the start page.
                    go(Push.tappedUrl(this, intent) ?: Portal.startUrl(this))
                    // Only on a normal start. A notice on top of a deep
                    // link or a push tap would bury what was asked for.
                    if (intent?.data == null) LinkCheck.maybeAsk(this)
                }
            }
        }
    }

    /**
     * Move the Android window to the page's own background colour. Mirrors a
     * site's light/dark choice without the bars flashing in the wrong colour
     * while it loads.
     */
    private fun followPageColours(view: WebView) {
        // Reads the body's computed background. When the body is transparent it falls back to the
        // root element's, and it returns the CSS colour string.
        view.evaluateJavascript(
            "(function(){var b=getComputedStyle(document.body).backgroundColor;" +
            "if(/rgba\\(0, 0, 0, 0\\)|transparent/.test(b))b=getComputedStyle(document.documentElement).backgroundColor;" +
            "return b;})()"
        ) { raw ->
            val numbers = Regex("[0-9.]+").findAll(raw ?: "").map { it.value.toDouble() }.toList()
            if (numbers.size < 3) return@evaluateJavascript
            val alpha = numbers.getOrNull(3) ?: 1.0
            // For example, "rgba(0, 0, 0, 0)" means no colour at all, so the bars keep their
            // current one.
            if (alpha == 0.0) return@evaluateJavascript
            val colour = Color.rgb(numbers[0].toInt(), numbers[1].toInt(), numbers[2].toInt())
            applyBarColour(colour)
            // Read back by the next onCreate, so the bars start in this colour.
            getSharedPreferences("page", MODE_PRIVATE).edit().putInt("bg", colour).apply()
        }
    }

    /** Paint the refresh container and both system bars in one colour. */
    private fun applyBarColour(colour: Int) {
        refresh.setBackgroundColor(colour)
        window.statusBarColor = colour
        window.navigationBarColor = colour
        // Above 0.5 the background counts as light and gets dark icons. White has luminance 1.0
        // and counts as light; #121212 is about 0.006 and gets light icons.
        val light = ColorUtils.calculateLuminance(colour) > 0.5
        WindowCompat.getInsetsController(window, refresh).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }

    /** Loads a page, carrying the login over to its host first. */
    private fun go(url: String) {
        // The login is carried to the target host before the load starts, so the first request
        // already has it.
        Uri.parse(url).host?.let(Portal::carryLogin)
        web.loadUrl(url)
    }

    /** Whether the launch already names one of our addresses that is not a room. */
    private fun hasOwnLink(intent: Intent?): Boolean {
        // A room link returns false, so it takes the splash path, where the call starts.
        val uri = intent?.data ?: return false
        return Hosts.isOurs(uri) && !CallLauncher.isRoom(uri)
    }

    /** Covers the first load with a pulsing logo and a spinner, so the user never watches the start page being found. */
    private fun showSplash(root: FrameLayout) {
        // Converts dp to pixels. At density 3.0, the 28 dp spinner is 84 px and the 36 dp gap is
        // 108 px.
        val density = resources.displayMetrics.density

        val logo = ImageView(this).apply {
            setImageResource(R.drawable.splash_logo)
            adjustViewBounds = true
            contentDescription = getString(R.string.app_name)
            // Fades between full and 45% opacity, 750 ms each way, until hideSplash clears it.
            startAnimation(AlphaAnimation(1f, 0.45f).apply {
                duration = 750
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            })
        }

        val spinner = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, R.color.red))
        }

        val stack = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(logo, LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.splash_logo_width), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(spinner, LinearLayout.LayoutParams((28 * density).toInt(), (28 * density).toInt()).apply { topMargin = (36 * density).toInt() })
        }

        // Opaque and clickable, so nothing behind it shows or takes touches.
        splash = FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.splash_bg))
            isClickable = true
            addView(stack, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }.also { root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }

        // If something goes wrong, never cover the whole window forever.
        main.postDelayed(splashLimit, SPLASH_LIMIT_MS)
    }

    /**
     * After the app comes back from a while away, ask the portal again which
     * host answers. If the page is on a portal host that is no longer the
     * right one, move it over, splash and all.
     */
    private fun recheck() {
        // One check at a time, and not while the splash is up.
        if (rechecking || splash != null) return
        // Cleared only inside the callback.
        rechecking = true
        Portal.check(this) { host ->
            rechecking = false
            if (isFinishing || isDestroyed) return@check
            // No URL means nothing has loaded, so there is nothing to move.
            val url = web.url ?: return@check
            val current = Uri.parse(url)
            // Only a page on a portal host that is no longer the answer is moved. For example, a
            // page on host A moves when the check returns B, and not when it returns A.
            if (current.host !in Hosts.PORTAL || current.host == host) return@check
            Log.i("SettiPortal", "back after a while: ${current.host} → $host")
            showSplash(root)
            // Re-arms the watchdog and the single fallback for the new host.
            movedOnce = false
            web.stopLoading()
            // Only the authority changes. Scheme, path, query and fragment are kept, so the user
            // lands on the same page on the new host.
            go(current.buildUpon().authority(host).build().toString())
        }
    }

    private fun hideSplash() {
        // Clearing splash first makes later calls, such as onPageFinished after
        // onPageCommitVisible, return early, so the fade runs only once.
        val view = splash ?: return
        splash = null
        main.removeCallbacks(splashLimit)
        view.animate().alpha(0f).setDuration(200).withEndAction {
            // Stop the logo's pulsing before the view goes.
            view.clearAnimation()
            (view.parent as? ViewGroup)?.removeView(view)
        }.start()
    }

    /** A slow or broken address is not a dead end: the other one is tried once. */
    private fun moveToOther(why: String) {
        // Cancelled even when no move follows, so a late timer cannot fire after an error has been
        // handled.
        main.removeCallbacks(watchdog)
        if (movedOnce) return
        // With nothing loaded yet, the start URL stands in as the page being moved.
        val current = Uri.parse(web.url ?: Portal.startUrl(this))
        // For a page off the portal hosts nothing moves, and movedOnce stays false.
        if (current.host !in Hosts.PORTAL) return
        movedOnce = true
        val host = Portal.other(this, current.host)
        Log.i("SettiPortal", "${current.host} → $host ($why)")
        // Stops the failing load so it cannot finish or report errors after the move.
        web.stopLoading()
        go(current.buildUpon().authority(host).build().toString())
    }

    override fun onDestroy() {
        main.removeCallbacks(watchdog)
        main.removeCallbacks(splashLimit)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        when {
            // The sign-in return is tested first, so it never reaches open.
            Sso.isReturn(uri) -> ssoReturn(uri!!)
            // A link opens its page, or joins its room.
            uri != null -> open(intent)
            else -> Push.tappedUrl(this, intent)?.let(::go)
        }
    }

    /** The sign-in came back in the browser. Hand it to this app, on the portal host the page is on, or the current one otherwise. */
    private fun ssoReturn(uri: Uri) {
        // With no URL, the empty string parses to a Uri with no host, so the portal's current host
        // is used.
        val current = Uri.parse(web.url ?: "")
        val host = current.host?.takeIf { it in Hosts.PORTAL } ?: Portal.host(this)
        // Used when Sso gives no handoff URL.
        web.loadUrl(Sso.handoffUrl(this, uri, host) ?: "https://$host/app/login/?host=1")
    }

    private fun open(intent: Intent?) {
        val uri = intent?.data
        // Loads the start page behind the call, so the user has a page to come back to.
        if (uri != null && CallLauncher.isRoom(uri)) {
            go(Portal.startUrl(this))
            startCall(uri)
        } else {
            // Our own link loads directly. Anything else loads the start page.
            go(startUrl(intent))
        }
    }

    override fun onPause() {
        super.onPause()
        pausedAt = SystemClock.elapsedRealtime()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    override fun onResume() {
        super.onResume()
        // A call has ended: show the ended page on the current portal host.
        if (stopped && CallLauncher.consumeEnded() != null) {
            CallLog.ended()
            val host = Uri.parse(web.url ?: "")
                .host?.takeIf { it in Hosts.PORTAL } ?: Portal.host(this)
            web.loadUrl("https://$host/s/ended")
        }
        stopped = false
        // A call still waiting on permissions goes ahead once they are all granted.
        pendingCall?.takeIf { av.all(::allowed) }?.let(::startCall)
        callAfterWarmUp?.let {
            // Cleared before the launch, so a later resume cannot launch the same room again.
            callAfterWarmUp = null
            CallLauncher.launch(this, it)
        }
        // Back after a while: ask the portal again.
        val away = if (pausedAt > 0) SystemClock.elapsedRealtime() - pausedAt else 0L
        if (away >= RECHECK_AFTER_MS) recheck()
    }

    /**
     * Save the WebView's state, so the activity comes back on the same page
     * when it is recreated. Saving can throw; losing the back-stack is a far
     * better outcome than killing the activity, so guard it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            web.saveState(outState)
        } catch (_: Exception) {
            // State saving is best-effort; never let it take the activity down.
        }
    }

    private fun startUrl(intent: Intent?): String {
        val uri = intent?.data
        // A link to another host is ignored in favour of the start page.
        return if (uri != null && Hosts.isOurs(uri)) uri.toString() else Portal.startUrl(this)
    }

    // Until the check has been run once, the user is offered to warm up the
    // camera and microphone before the call.
    private fun askToCheckThenCall(uri: Uri) {
        val prefs = getSharedPreferences("av", MODE_PRIVATE)
        // The flag is set only by choosing the check, so "later" brings the offer back on the next
        // call.
        if (prefs.getBoolean("checked", false)) {
            CallLauncher.launch(this, uri)
            return
        }
        // Not cancellable, so one button is always chosen and the call goes ahead either way.
        AlertDialog.Builder(this)
            .setTitle(applicationContext.getString(R.string.check_title))
            .setMessage(applicationContext.getString(R.string.check_text))
            .setPositiveButton(applicationContext.getString(R.string.check_go)) { _, _ ->
                prefs.edit().putBoolean("checked", true).apply()
                warmUpThenCall(uri)
            }
            .setNegativeButton(applicationContext.getString(R.string.check_later)) { _, _ ->
                CallLauncher.launch(this, uri)
            }
            .setCancelable(false)
            .show()
    }

    private fun warmUpThenCall(uri: Uri) {
        // Cleared only when the camera probe reports done.
        if (warmingUp) return
        warmingUp = true

        // The microphone probe blocks for about 300 ms, so it runs off the main thread. The camera
        // probe's callbacks go to the main handler, so it starts on the UI thread.
        thread(name = "av-warm-up") {
            probeMicrophone()
            runOnUiThread {
                probeCamera {
                    warmingUp = false
                    // Launch now if still in front, otherwise once the activity resumes.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        CallLauncher.launch(this, uri)
                    } else {
                        callAfterWarmUp = uri
                    }
                }
            }
        }
    }

    private fun probeMicrophone() {
        try {
            val rate = 16_000
            // 16 kHz mono 16-bit audio. The recorder gets twice the minimum buffer, and each read
            // takes one minimum's worth.
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, min * 2)
            try {
                record.startRecording()
                val buffer = ShortArray(min)
                // Reads for 300 ms and throws the samples away. Opening and running the microphone
                // is all the probe does.
                val deadline = SystemClock.elapsedRealtime() + 300
                while (SystemClock.elapsedRealtime() < deadline) record.read(buffer, 0, buffer.size)
                record.stop()
            } finally {
                // Releases the recorder even if recording or reading throws.
                record.release()
            }
            // A microphone that cannot be opened does not stop the call.
        } catch (_: Exception) {}
    }

    private fun probeCamera(done: () -> Unit) {
        // finished makes done run only once, whichever comes first: the open callback, the 2.5 s
        // timeout or an exception. All of them run on the main thread.
        var finished = false
        fun finish() {
            if (!finished) {
                finished = true
                done()
            }
        }
        val timeout = Runnable { finish() }
        main.postDelayed(timeout, 2500)
        try {
            val cameras = getSystemService(CameraManager::class.java)
            // Prefers a front camera, then any camera. With no camera at all, the probe ends at
            // once.
            val camera = cameras.cameraIdList.firstOrNull {
                cameras.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_FRONT
            } ?: cameras.cameraIdList.firstOrNull() ?: run {
                main.removeCallbacks(timeout); finish(); return
            }
            cameras.openCamera(camera, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // Closed as soon as it opens. Opening is the whole of the probe.
                    device.close()
                    main.removeCallbacks(timeout); finish()
                }
                override fun onDisconnected(device: CameraDevice) { device.close(); main.removeCallbacks(timeout); finish() }
                override fun onError(device: CameraDevice, error: Int) { device.close(); main.removeCallbacks(timeout); finish() }
            }, main)
        } catch (_: Exception) {
            main.removeCallbacks(timeout); finish()
        }
    }

    private fun allowed(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    private fun startCall(uri: Uri) {
        if (av.all(::allowed)) {
            pendingCall = null
            askToCheckThenCall(uri)
            return
        }
        pendingCall = uri
        // Given the room link's lang parameter before the system prompt appears.
        SettiApp.apply(this, uri.getQueryParameter("lang"))
        askAv.launch(av)
    }

    /**
     * Registered as a field, so it exists before the activity starts, as the result API requires.
     * The grant map is ignored, and afterAsking reads the permissions again.
     */
    private val askAv = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { afterAsking() }

    private fun afterAsking() {
        // Returns when nothing is pending, for example after the user cancelled.
        val uri = pendingCall ?: return

        if (av.all(::allowed)) {
            pendingCall = null
            askToCheckThenCall(uri)
            return
        }

        // Asking again does nothing once the person has said no for good.
        // Send them where it can still be changed, and explain why.
        val blocked = av.any { !allowed(it) && !shouldShowRequestPermissionRationale(it) }

        AlertDialog.Builder(this)
            .setTitle(applicationContext.getString(R.string.perm_title))
            .setMessage(applicationContext.getString(
                if (blocked) R.string.perm_blocked else R.string.perm_denied))
            .setPositiveButton(applicationContext.getString(
                if (blocked) R.string.perm_settings else R.string.perm_allow)) { _, _ ->
                if (blocked) {
                    // pendingCall is kept, so onResume starts the call if the user comes back with
                    // everything granted.
                    startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)))
                } else {
                    askAv.launch(av)
                }
            }
            // Join anyway, without what was refused.
            .setNeutralButton(applicationContext.getString(R.string.perm_join_without)) { _, _ ->
                pendingCall = null
                // Launches without the warm-up offer.
                CallLauncher.launch(this, uri)
            }
            .setNegativeButton(applicationContext.getString(R.string.perm_cancel)) { _, _ ->
                // Stay on the page without joining.
                pendingCall = null
            }
            .setCancelable(false)
            .show()
    }

    // One file at a time.
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        fileCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback = null
    }

    /**
     * The splash limit is 10 s longer than the load limit, so a page moved by the watchdog still
     * gets some time behind the splash.
     */
    private companion object {
        /** Longest a start page is given to load before the other address is tried. */
        const val LOAD_LIMIT_MS = 15_000L

        /** What frees the window if the page never finishes loading at all. */
        const val SPLASH_LIMIT_MS = 25_000L

        /** How long the app must have been away before the portal is asked again. */
        const val RECHECK_AFTER_MS = 30_000L
    }
}
