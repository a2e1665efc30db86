// Stand-in for the app's API server and the hosts beside it: one HTTPS server on 127.0.0.1:443 answers
// app.example and media-api.example (/v1/ API and /hls/ media), ads-config.example (ad config) and
// posters.example (placeholder posters). The JVM reaches it through -Djdk.net.hosts.file and trusts it
// through -Djavax.net.ssl.trustStore (both made by build-res.sh). Start: stubs/server/run.sh, or
// StubServer.start() in a test.
package stubs.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Serves the app's HTTP traffic from one local TLS server, with every exchange passing through
 * handle, which numbers the request, turns a StubFailure or any other exception into a JSON error
 * carrying that id, and writes the reply. For /v1/ paths, route parses the query and any POST body
 * as JSON and then calls api while holding the backend's lock, so StubCatalog and StubAccounts are
 * only touched one request at a time. api matches the method and path and hands the call to those
 * two objects. Posters are rendered and cached per key and width, media paths accept only GET or
 * HEAD, and the HLS clip is read once at construction, so stream requests answer 503 when it could
 * not be made. start must run before any request arrives, and stop clears the shared system
 * property so a later start binds afresh.
 */
object StubServer {
    /** The live HttpServer is also kept in the system properties, so a copy of this class in another
     * class loader (a Robolectric sandbox) can stop it and take the port over. */
    private const val KEY = "stubs.server.http"
    @Volatile private var running: StubBackend? = null

    /** Starts the server once (later calls return the running one). */
    @JvmStatic @Synchronized fun start(): StubBackend {
        running?.let { return it }
        (System.getProperties()[KEY] as? HttpServer)?.stop(0)
        val root = File(System.getProperty("stubs.root") ?: System.getProperty("user.dir"))
        val backend = StubBackend(File(root, "target/stub-hls"))
        val store = File(root, "target/tls/stub.p12")
        check(store.isFile) { "$store is missing: run a Maven build (build-res.sh makes it)" }
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
        http.httpsConfigurator = HttpsConfigurator(tls)
        http.createContext("/", backend::handle)
        http.executor = backend.pool
        http.start()
        backend.http = http
        System.getProperties()[KEY] = http
        running = backend
        return backend
    }

    @JvmStatic @Synchronized fun stop() {
        val backend = running ?: return
        running = null
        backend.http?.stop(0)
        backend.pool.shutdownNow()
        System.getProperties().remove(KEY, backend.http)
    }
}

/** Starts the server and blocks. */
fun main() {
    val backend = StubServer.start()
    println("stub server on https://127.0.0.1:443 (app.example, media-api.example, ads-config.example, posters.example); " +
        "${backend.catalog.series.size} series; account demo/demo1234")
    Thread.currentThread().join()
}

class StubBackend internal constructor(private val hls: File) {
    val catalog = StubCatalog()
    val accounts = StubAccounts(catalog)
    internal var http: HttpServer? = null
    internal val pool: ExecutorService = Executors.newFixedThreadPool(8) { Thread(it, "stub-server").apply { isDaemon = true } }
    private val requests = AtomicLong()
    private val posters = ConcurrentHashMap<String, ByteArray>()
    private val clip: String? = makeClip()

    /** Ends a token or a playback session at once. */
    fun expire(id: String) = synchronized(this) { accounts.expire(id) }

    /** A legacy member's session (no username yet), for the enrolment path. */
    fun legacySession() = synchronized(this) { accounts.legacy() }

    private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    internal fun handle(ex: HttpExchange) {
        val id = "req_${requests.incrementAndGet()}"
        val reply = try {
            route(ex, id)
        } catch (failure: StubFailure) {
            json(failure.status, JSONObject().put("code", failure.code).put("requestId", id),
                failure.retryAfter?.let { mapOf("Retry-After" to it.toString()) }.orEmpty())
        } catch (error: Exception) {
            error.printStackTrace()
            json(500, JSONObject().put("code", "SERVER_ERROR").put("requestId", id))
        }
        ex.use {
            ex.responseHeaders.add("X-Request-Id", id)
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (ex.requestMethod == "HEAD" || reply.status == 304) ex.sendResponseHeaders(reply.status, -1)
            else {
                ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                ex.responseBody.write(reply.body)
            }
        }
    }

    private fun json(status: Int, body: JSONObject, headers: Map<String, String> = emptyMap()) =
        Reply(status, "application/json; charset=utf-8", body.toString().toByteArray(), headers)

    private fun route(ex: HttpExchange, id: String): Reply {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod.let { if (it == "HEAD") "GET" else it }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val media = path.startsWith("/hls/") || path.startsWith("/v1/posters/") || path.startsWith("/v1/poster-sizes/") || path.startsWith("/config/")
        if (media && method != "GET") fail(405, "METHOD_NOT_ALLOWED")
        return when {
            path == "/config/app-ads.json" -> json(200, JSONObject().put("data", adConfig()))
            path.startsWith("/v1/posters/") || path.startsWith("/v1/poster-sizes/") -> poster(path, ex.requestHeaders)
            path.startsWith("/hls/") -> hls(path)
            path.startsWith("/v1/") -> {
                val bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
                val body = if (method == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    .let { runCatching { JSONTokener(it.ifBlank { "{}" }).nextValue() }.getOrElse { bad() } } else null
                val data = synchronized(this) { api(method, path.removePrefix("/v1/"), query, body, bearer) }
                json(200, JSONObject().put("data", data).put("requestId", id).apply {
                    if (path == "/v1/ops/events") put("accepted", (data as JSONObject).getInt("accepted"))
                })
            }
            else -> fail(404, "NOT_FOUND")
        }
    }

    private fun api(method: String, path: String, q: Map<String, String>, body: Any?, bearer: String?): Any {
        val s = path.split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        val route = when {
            s[0] == "series" && s.size == 2 -> "series/{id}"
            s[0] == "series" && s.size == 3 -> "series/{id}/${s[2]}"
            s[0] == "series" && s.size == 5 && s[2] == "episodes" && s[4] == "danmaku" -> "danmaku"
            s[0] == "playback-sessions" && s.size == 3 && s[2] == "refresh" -> "refresh"
            else -> path
        }
        fun obj() = body as? JSONObject ?: bad()
        return when ("$method $route") {
            "GET home" -> catalog.home(q)
            "GET catalog-filters" -> catalog.filters()
            "GET genres" -> catalog.genres()
            "GET series" -> catalog.list(q)
            "GET rankings" -> catalog.rankings(q)
            "GET search" -> catalog.search(q)
            "GET search/suggest" -> catalog.suggest(q)
            "GET series/{id}" -> catalog.find(s[1]).json(full = true)
            "GET series/{id}/metadata" -> catalog.find(s[1]).json()
            "GET series/{id}/sources" -> catalog.sources(s[1])
            "GET danmaku" -> accounts.danmaku(s[1], s[3], q)
            "POST danmaku" -> accounts.postDanmaku(s[1], s[3], bearer, obj())
            "POST playback-sessions" -> accounts.playback(bearer, obj())
            "POST refresh" -> accounts.refresh(s[1])
            "POST auth/guest" -> accounts.guest()
            "POST auth/login" -> accounts.authenticate(bearer, obj(), register = false)
            "POST auth/register" -> accounts.authenticate(bearer, obj(), register = true)
            "POST auth/enroll" -> accounts.enroll(bearer, obj())
            "POST auth/logout" -> accounts.logout(bearer)
            "GET me" -> accounts.me(bearer)
            "GET me/history" -> accounts.history(bearer, q)
            "POST me/device-identifiers" -> accounts.saveIdentifiers(bearer, obj())
            "POST device-startups" -> accounts.startup(bearer, obj())
            "POST activity/events" -> accounts.activity(bearer, body)
            "POST activity/playback" -> accounts.heartbeat(bearer, obj())
            "POST ops/events" -> JSONObject().put("accepted", accounts.ops(bearer, obj()))
            else -> fail(404, "NOT_FOUND")
        }
    }

    /** The ad configuration in the envelope AdConfiguration reads (schema 4, GroMore, this app's keys). */
    private fun adConfig(): JSONObject = JSONObject().put("schemaVersion", 4).put("provider", "gromore")
        .put("packageName", "com.qingsuan.calculator").put("clientKey", "qingmu-online-v2").put("environment", "production")
        .put("enabled", true).put("revision", "stub-2024.1").put("ttlSeconds", 600).put("appKey", "").put("appId", "5460001")
        .put("splashId", "889100001").put("interstitialId", "889100002").put("feedId", "889100003").put("rewardId", "889100004")

    /** A solid-colour 2:3 PNG per poster (its colour from the poster's hash), in any requested width. */
    private fun poster(path: String, headers: Headers): Reply {
        val sized = path.startsWith("/v1/poster-sizes/")
        val rest = path.removePrefix(if (sized) "/v1/poster-sizes/" else "/v1/posters/")
        val key = if (sized) rest.substringBeforeLast('/') else rest
        val width = if (sized) rest.substringAfterLast('/').toIntOrNull()?.takeIf { it in 16..2048 } ?: fail(404, "NOT_FOUND") else 600
        if (!key.matches(Regex("((series|genre)/[A-Za-z0-9_-]{1,64}/)?[0-9a-f]{64}"))) fail(404, "NOT_FOUND")
        val tag = "\"${sha256(key).take(16)}-$width\""
        val cache = mapOf("ETag" to tag, "Last-Modified" to "Mon, 01 Jan 2024 00:00:00 GMT", "Cache-Control" to "public, max-age=604800")
        if (headers.getFirst("If-None-Match") == tag) return Reply(304, "image/png", ByteArray(0), cache)
        val png = posters.getOrPut("$key|$width") {
            val hash = sha256(key)
            png(width, width * 3 / 2, Integer.parseInt(hash.take(6), 16) and 0x7f7f7f)
        }
        return Reply(200, "image/png", png, cache)
    }

    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + w * 3).also { r -> for (x in 0 until w) { r[1 + 3 * x] = (rgb shr 16).toByte(); r[2 + 3 * x] = (rgb shr 8).toByte(); r[3 + 3 * x] = rgb.toByte() } }
        val pixels = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            data.writeInt(bytes.size); data.write(type.toByteArray()); data.write(bytes)
            data.writeInt(CRC32().apply { update(type.toByteArray()); update(bytes) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** The playlist and segments of a session's stream: every session plays the same generated clip. */
    private fun hls(path: String): Reply {
        val parts = path.removePrefix("/hls/").split('/')
        if (parts.size != 2 || synchronized(this) { parts[0] !in accounts.playbacks }) fail(404, "NOT_FOUND")
        val playlist = clip ?: fail(503, "MEDIA_UNAVAILABLE")
        return when {
            parts[1] == "index.m3u8" -> Reply(200, "application/vnd.apple.mpegurl", playlist.toByteArray())
            parts[1].matches(Regex("seg[0-9]+\\.ts")) && File(hls, parts[1]).isFile -> Reply(200, "video/mp2t", File(hls, parts[1]).readBytes())
            else -> fail(404, "NOT_FOUND")
        }
    }

    /** Makes the 8 s clip (test pattern and a 440 Hz tone, H.264/AAC in 2 s MPEG-TS segments) once with ffmpeg. */
    private fun makeClip(): String? {
        val index = File(hls, "index.m3u8")
        if (!index.isFile) runCatching {
            val work = File(hls.parentFile, "stub-hls-tmp").apply { deleteRecursively(); mkdirs() }
            val process = ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=${CLIP_MS / 1000}:size=320x180:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=${CLIP_MS / 1000}",
                "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "50", "-keyint_min", "50", "-sc_threshold", "0",
                "-b:v", "200k", "-c:a", "aac", "-b:a", "48k", "-shortest",
                "-f", "hls", "-hls_time", "2", "-hls_list_size", "0", "-hls_segment_filename", File(work, "seg%d.ts").path, File(work, "index.m3u8").path)
                .redirectErrorStream(true).redirectOutput(File(hls.parentFile, "stub-hls.log")).start()
            check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "ffmpeg failed, see target/stub-hls.log" }
            hls.deleteRecursively()
            check(work.renameTo(hls))
        }.onFailure { System.err.println("stub server: no HLS clip (${it.message}); is Debian's ffmpeg installed?") }
        return index.takeIf { it.isFile }?.readText()
    }
}
