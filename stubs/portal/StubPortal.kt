/*
 * Stand-in for the portal server, which can't be had here: a small HTTPS server on port 443 of
 * this machine that answers the four portal names (a hosts file points them here, and a trust
 * store holds its certificate, both given as -D settings). It serves a small page for any GET,
 * recordings from its data folder, guest links and each room's recording state, and stores the
 * call logs it receives. The data folder is STUB_DIR (the build makes the key pair there). The
 * system property stub.portal.down names one host the stand-in leaves unanswered.
 */
package stub.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Serves each request through handle on a daemon thread pool. A GET gets either a recording file
 * or a page naming the host and path. A non-GET to the applog path is stored as a file only if it
 * is a POST with a bearer token. A call path needs an Origin that matches the host. Each room's
 * guest link is made once, and its recording flag is kept under a lock in memory. start runs only
 * once per process, since it checks a system property.
 */
object StubPortal {

    val data = File(System.getenv("STUB_DIR") ?: "target/stub")
    val recordings = File(data, "recordings")
    val logs = File(data, "applog")

    private val guestLinks = HashMap<String, String>()
    private val recording = HashMap<String, Boolean>()
    private val random = SecureRandom()

    /** Starts the server once per process, whichever class loader asks. */
    @Synchronized
    fun start() {
        if (System.getProperty("stub.portal.started") != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(data, "portal.p12").inputStream().use { load(it, PASS) }
        }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASS) }.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-portal").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        System.setProperty("stub.portal.started", "443")
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host")?.substringBefore(':') ?: ""
        // Left unanswered: the connection closes with no status.
        if (host == System.getProperty("stub.portal.down")) return
        val path = ex.requestURI.path
        val call = Regex("^/app/call/([^/]+)/(guest-link|record)/$").find(path)
        when {
            ex.requestMethod == "GET" && path.startsWith("/recordings/") -> recordingFile(ex, path.removePrefix("/recordings/"))
            ex.requestMethod == "GET" -> send(ex, 200, "text/html", "<html><body><h1>$host</h1><p>$path</p></body></html>")
            path == "/app/api/applog" -> applog(ex)
            call == null -> json(ex, 404, JSONObject().put("message", "No such endpoint."))
            ex.requestHeaders.getFirst("Origin") != "https://$host" ->
                json(ex, 403, JSONObject().put("message", "This request did not come from the portal."))
            call.groupValues[2] == "guest-link" -> guestLink(ex, host, call.groupValues[1])
            else -> record(ex, call.groupValues[1])
        }
    }

    private fun guestLink(ex: HttpExchange, host: String, room: String) {
        val url = synchronized(guestLinks) {
            guestLinks.getOrPut(room) { "https://$host/g/" + ByteArray(9).also(random::nextBytes).joinToString("") { "%02x".format(it) } }
        }
        json(ex, 200, JSONObject().put("url", url).put("title", "Guest link")
            .put("text", "Anyone with this link can join $room as a guest.")
            .put("message", "Join my call: $url")
            .put("share", "Share").put("copy", "Copy").put("close", "Close"))
    }

    private fun record(ex: HttpExchange, room: String) {
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        synchronized(recording) {
            val on = recording[room] == true
            when (form["action"]) {
                "status" -> json(ex, 200, JSONObject().put("recording", on).put("stop", "Stop recording"))
                "start" -> if (on) json(ex, 409, JSONObject().put("message", "A recording is already running."))
                    else { recording[room] = true; json(ex, 202, JSONObject()) }
                "stop" -> if (!on) json(ex, 409, JSONObject().put("message", "No recording is running."))
                    else { recording[room] = false; json(ex, 202, JSONObject()) }
                else -> json(ex, 400, JSONObject().put("message", "Unknown action."))
            }
        }
    }

    private fun applog(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        if (ex.requestMethod != "POST" || !auth.startsWith("Bearer ") || auth.length <= 7)
            return json(ex, 401, JSONObject().put("message", "Sign in first."))
        logs.mkdirs()
        File(logs, "${System.nanoTime()}.txt").writeBytes(ex.requestBody.readBytes())
        json(ex, 200, JSONObject())
    }

    private fun recordingFile(ex: HttpExchange, name: String) {
        val file = File(recordings, name)
        if (name.contains("..") || !file.isFile) return send(ex, 404, "text/plain", "not found")
        ex.responseHeaders.add("Content-Type", "video/webm")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) = send(ex, code, "application/json", body.toString())

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private val PASS = "stubpass".toCharArray()
}
