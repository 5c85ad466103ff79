/*
 * Connects a web page's JSON messages to a background pipeline that downloads a recording, can
 * transcode it, saves it to shared storage and offers it to other apps. install registers the
 * listener, and handle parses each request. A request either cancels the running job or starts a
 * worker thread running work, which calls download, then Transcode through the main looper, then
 * save and offerShare. Every reply goes back to the page as JSON through send, which posts it on
 * the main looper. Only one Running job exists at a time: handle sets it in current, and a post
 * from work's finally block clears it.
 */
package contact.setti.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.media3.transformer.ExportException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

/**
 * Downloads, converts and saves recordings on request from the portal page.
 * All copy that reaches the user goes through `t`, a configuration context
 * built for the page's `lang`, not through the app's own UI locale.
 */
object RecordingConvert {
    /**
     * Name of the object that addWebMessageListener exposes to the page's script; the page posts
     * its requests through it.
     */
    private const val NAME = "SettiConvert"
    /**
     * Subfolder of the cache directory holding downloads and transcode outputs, which cleanup also
     * sweeps.
     */
    private const val DIR = "convert"

    /**
     * Replies, the transcode start and current's reset all go through this handler, so they run on
     * the main thread where the listener also runs.
     */
    private val main = Handler(Looper.getMainLooper())

    // The activity that last installed the listener; used to show the share sheet.
    private var activity: WeakReference<Activity> = WeakReference(null)

    // One conversion at a time; a second request is answered with "busy".
    private var current: Running? = null

    /**
     * Ties a job to the page's request id and reply channel, so a cancel only stops the job whose
     * id matches.
     */
    private class Running(val id: String, val reply: JavaScriptReplyProxy) {
        /**
         * Volatile because the main thread writes these fields while the worker reads them during
         * download and after the transcode wait.
         */
        @Volatile var canceled = false
        @Volatile var job: Transcode.Job? = null
        /**
         * Setting the flag stops the download loop at its next read, and cancelling the job stops
         * a transcode already started.
         */
        fun cancel() { canceled = true; job?.cancel() }
    }

    fun install(activity: Activity, web: WebView) {
        this.activity = WeakReference(activity)
        // On WebViews without message listeners nothing is registered and the cleanup below is
        // skipped, though the activity is still stored.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // Builds the allowed origins from the portal hosts, HTTPS only, so frames on other origins
        // don't get the object.
        val origins = Hosts.PORTAL.map { "https://$it" }.toSet()
        WebViewCompat.addWebMessageListener(web, NAME, origins) { _, message, origin, isMainFrame, reply ->
            if (isMainFrame) handle(activity.applicationContext, message.data ?: "", origin, reply)
        }
        // Removes cache leftovers older than one hour (60 × 60,000 ms = 3,600,000 ms).
        cleanup(activity.applicationContext, 60 * 60_000L)
    }

    private fun handle(ctx: Context, data: String, origin: Uri, reply: JavaScriptReplyProxy) {
        // Input that isn't valid JSON is dropped without a reply.
        val msg = try { JSONObject(data) } catch (_: Exception) { return }
        // A missing id becomes an empty string, which is echoed back in every reply.
        val id = msg.optString("id")
        when (msg.optString("op")) {
            "cancel" -> current?.takeIf { it.id == id }?.cancel()
            "convert" -> {
                // Picks the language context once, so the busy message and all later worker texts
                // use the page's language.
                val t = texts(ctx, msg.optString("lang"))
                val kind = msg.optString("kind")
                // Only our own hosts, and only the host of the page that asked:
                // the URL is data arriving over the channel and is checked too.
                val url = Uri.parse(msg.optString("url"))
                // Rejects a URL from another host even when it is one of the portal hosts, and any
                // kind that is neither original nor a known preset.
                if (!Hosts.isOurs(url) || url.host != origin.host ||
                    (kind != "original" && kind !in Transcode.PRESETS)) {
                    return send(reply, id, "error", "code" to "bad", "text" to "")
                }
                // A second convert while one runs is refused, not queued.
                if (current != null) {
                    return send(reply, id, "error", "code" to "busy",
                        "text" to t.getString(R.string.convert_busy))
                }
                // current is set before the thread starts, so a request arriving right after is
                // already answered with busy.
                val run = Running(id, reply).also { current = it }
                // For example, "take 1/2" becomes "take 1_2"; a blank name falls back to
                // "recording".
                val name = safeName(msg.optString("name").ifBlank { "recording" })
                // A missing or non-numeric size reads as 0, which turns off the space check and
                // makes the transcode plan use the downloaded file's length.
                Thread({ work(ctx, t, run, kind, url.toString(), name, msg.optLong("size")) },
                    "recording-convert").start()
            }
        }
    }

    /** The page's language. Regional variants fall back to the base language. */
    private fun texts(ctx: Context, raw: String): Context {
        // "fa-IR" becomes "fa"; a language outside the six listed, such as "pt", leaves the app's
        // own context in use.
        val lang = raw.substringBefore('-').lowercase()
        if (lang !in setOf("en", "fa", "ar", "ru", "fr", "de")) return ctx
        // Copies the configuration so the app's shared resources keep their locale.
        val conf = Configuration(ctx.resources.configuration)
        conf.setLocale(Locale.forLanguageTag(lang))
        return ctx.createConfigurationContext(conf)
    }

    /**
     * Extra pairs become keys next to id and type; for example, an error reply carries code and
     * text.
     */
    private fun send(reply: JavaScriptReplyProxy, id: String, type: String, vararg kv: Pair<String, Any?>) {
        val o = JSONObject().put("id", id).put("type", type)
        kv.forEach { (k, v) -> o.put(k, v) }
        // Can be called from any thread; the post always delivers on the main thread, and a
        // failure to post, such as a closed channel, is ignored.
        main.post {
            try {
                reply.postMessage(o.toString())
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Replaces path separators, characters many file systems reject and control characters with
     * underscores, then caps the length at 120.
     */
    private fun safeName(s: String) = s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim().take(120).ifBlank { "recording" }

    private class NoSpace : IOException("no space")

    /**
     * Runs on its own thread; each outcome ends in exactly one final reply: done, canceled or
     * error.
     */
    private fun work(ctx: Context, t: Context, run: Running, kind: String, url: String, name: String, size: Long) {
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        /**
         * The timestamp gives each run its own file names inside the shared cache folder.
         */
        val stamp = System.currentTimeMillis()
        val src = File(dir, "src-$stamp.webm")
        val preset = Transcode.PRESETS[kind]
        /**
         * For original the downloaded file itself is the result, so src and dst are the same file.
         */
        val dst = if (preset == null) src else File(dir, "out-$stamp${preset.ext}")

        var err: Exception? = null
        try {
            // Room for the source and the result at once, checked up front.
            if (size > 0 && StatFs(dir.path).availableBytes < size * (if (preset == null) 2 else 3) + 50_000_000)
                throw NoSpace()

            // When converting, the download is the first 30% of the progress.
            val base = if (preset == null) 1.0 else 0.3
            download(url, src, run) { f ->
                send(run.reply, run.id, "progress", "value" to (if (f < 0) -1.0 else f * base), "text" to t.getString(R.string.convert_downloading))
            }
            if (preset != null) {
                // Prefers the size the page sent and falls back to the downloaded file's length.
                val target = Transcode.plan(src, preset, size.takeIf { it > 0 } ?: src.length())
                val latch = CountDownLatch(1)
                var failed: Exception? = null
                // The transcode is started on the main thread; this worker
                // waits until it reports back.
                main.post {
                    // A cancel that arrived after the download but before this post ran is caught
                    // here, and the worker is released without starting anything.
                    if (run.canceled) { failed = Transcode.CanceledException(); latch.countDown(); return@post }
                    try {
                        // The completion callback stores its argument in failed and releases the
                        // latch; a non-null value is rethrown after the wait.
                        run.job = Transcode.start(ctx, src, dst, preset, target,
                            { f -> send(run.reply, run.id, "progress",
                                "value" to (if (f < 0) -1.0 else base + f * (1 - base)), "text" to "") },
                            { failed = it; latch.countDown() })
                    } catch (e: Exception) {
                        failed = e
                        latch.countDown()
                    }
                }
                // Blocks the worker until the transcode finishes, fails or is cancelled; every
                // path above counts the latch down.
                latch.await()
                // Frees the source before saving the result.
                src.delete()
                failed?.let { throw it }
            }
            if (run.canceled) throw Transcode.CanceledException()

            val fileName = name + (preset?.ext ?: ".webm")
            val mime = preset?.mime ?: "video/webm"
            // On 29 and up the result is copied into MediaStore; below 29 it stays in the cache,
            // and path is null, so the done text is empty and no toast appears.
            val (uri, path) = save(ctx, dst, fileName, mime, kind)
            val saved = path?.let { t.getString(R.string.convert_saved, it) } ?: ""
            send(run.reply, run.id, "done", "text" to saved)
            // Confirm the save on screen and offer to share the file.
            main.post {
                if (path != null) Toast.makeText(ctx, t.getString(R.string.convert_saved, path), Toast.LENGTH_LONG).show()
                offerShare(t, uri, mime)
            }
        } catch (e: Exception) {
            err = e
        } finally {
            // For original, src is also dst, so it is not deleted here.
            if (preset != null) src.delete()
            // On 29+ the result has been copied to MediaStore; below that the
            // cache copy is what gets shared, unless the request failed.
            if (Build.VERSION.SDK_INT >= 29 || err != null) dst.delete()
            // Resets current on the main thread, and only while it still holds this run.
            main.post { if (current === run) current = null }
        }
        err?.let {
            when {
                // A job cancelled by the page reports canceled whatever exception ended it.
                it is Transcode.CanceledException || run.canceled ->
                    send(run.reply, run.id, "canceled")
                // Disk full can surface as an IOException on the download path
                // rather than a StatFs miss — the answer is the same.
                it is NoSpace || (it is IOException && it.message?.contains("ENOSPC") == true) ->
                    send(run.reply, run.id, "error", "code" to "space", "text" to "")
                else -> {
                    Log.w("SettiConvert", "failed: $it", it)
                    send(run.reply, run.id, "error", "code" to "failed", "text" to describe(it))
                }
            }
        }
    }

    // Short, user-visible reason for a failure.
    private fun describe(e: Exception): String =
        if (e is ExportException)
            (e.errorCodeName + (e.cause?.message?.let { ": $it" } ?: "")).take(200)
        else (e.message ?: e.javaClass.simpleName).take(200)

    /** Streams the portal's file to disk, reporting fraction done (-1 if unknown). */
    private fun download(url: String, to: File, run: Running, progress: (Double) -> Unit) {
        // Plain HTTP request made outside the WebView, so the session is carried over by hand.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            // Send the WebView's session cookie along.
            val cookie = CookieManager.getInstance().getCookie(url)
            cookie?.let { conn.setRequestProperty("Cookie", it) }
            conn.setRequestProperty("X-Setti-App", "1")
            // Any status other than 200, redirects included, fails the download with the code in
            // the message.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            var done = 0L
            // null until the first report, so an unknown size (-1) is reported once.
            var lastPct: Int? = null
            conn.inputStream.use { input ->
                FileOutputStream(to).use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        // Checked before each read, so a cancel stops the download within one 256
                        // KB buffer.
                        if (run.canceled) throw Transcode.CanceledException()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Report once per percent rather than per read.
                        val pct = if (total > 0) (done * 100 / total).toInt() else -1
                        if (pct != lastPct) {
                            lastPct = pct
                            progress(if (total > 0) done.toDouble() / total else -1.0)
                        }
                    }
                    // A truncated download must not be saved or converted.
                    if (total > 0 && done != total) throw IOException("download incomplete")
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Lands the result where the platform expects audio and video to live.
     * On 29+ that is MediaStore; older versions keep it in app storage and
     * hand out a FileProvider URI instead.
     */
    private fun save(ctx: Context, file: File, name: String, mime: String, kind: String): Pair<Uri, String?> {
        if (Build.VERSION.SDK_INT < 29) {
            // Below 29 the cache file is shared through this FileProvider authority, and no path
            // is returned for display.
            return FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file) to null
        }
        // Audio goes to Music, original to Downloads, and every other preset to Movies.
        val (collection, dir) = when (kind) {
            "audio" -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_MUSIC
            "original" -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_DOWNLOADS
            else -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) to Environment.DIRECTORY_MOVIES
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Cantabile")
            // Pending keeps the entry hidden from other apps until the copy finishes and the flag
            // is cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore refused the file")
        try {
            // Throws if the resolver returns no stream, which takes the delete path below.
            resolver.openOutputStream(uri)!!.use { out ->
                file.inputStream().use { it.copyTo(out, 256 * 1024) }
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)   // no half-written entries left behind
            throw e
        }
        // Returns the relative folder, which work puts into the saved message and toast.
        return uri to "$dir/Cantabile"
    }

    /** Offers the saved file to other apps through the share sheet. */
    private fun offerShare(t: Context, uri: Uri, mime: String) {
        // No share sheet when the activity is gone or closing; the file stays saved.
        val act = activity.get() ?: return
        if (act.isFinishing || act.isDestroyed) return
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The clip data carries the read grant along with the intent.
        intent.clipData = ClipData.newRawUri("", uri)
        try {
            // The chooser title uses the page's language; failure to start it is ignored.
            act.startActivity(Intent.createChooser(intent, t.getString(R.string.convert_share)))
        } catch (_: Exception) {
        }
    }

    /** Removes leftover sources and results older than [olderThanMs]. */
    private fun cleanup(ctx: Context, olderThanMs: Long) {
        // Skipped while a job runs, so its files aren't removed.
        if (current != null) return
        val now = System.currentTimeMillis()
        File(ctx.cacheDir, DIR).listFiles()?.forEach {
            if (now - it.lastModified() > olderThanMs) it.delete()
        }
    }
}
