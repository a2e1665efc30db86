/*
 * Resolves the ad SDK configuration once per process. resolve works under a mutex: it returns the
 * already selected value if there is one. Otherwise it picks between a stored snapshot and the
 * bundled defaults, then tries a short download and uses the downloaded configuration instead if
 * it decodes. getCurrent reads the selected value without waiting and falls back to the bundled
 * one before resolve finishes. failure and origin expose the last error text and the source of the
 * active configuration; download runs its blocking request on a single daemon thread and may write
 * failure from there.
 */
package com.galtedex.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object AdConfiguration {
    private const val CONFIG_URL = "https://ads-config.example/config/app-ads.json"

    private val mutex = Mutex()
    /**
     * One daemon thread, so a stuck request cannot keep the process alive; requests queue behind
     * each other.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "advertising-config").apply { isDaemon = true }
    }

    /**
     * Written only inside the mutex in resolve; once it is non-null, later resolve calls return it
     * without touching storage or the network.
     */
    private var selected: SdkAdConfiguration? = null

    /**
     * Volatile because download writes it from the executor thread while resolve reads it; only a
     * download that decodes clears it.
     */
    @Volatile var failure: String? = null
        private set

    var origin: String = "内置配置"
        private set

    fun getBundled(): SdkAdConfiguration {
        val placements = mapOf(AdFormat.SPLASH to "", AdFormat.INTERSTITIAL to "").filterValues(String::isNotEmpty)
        return SdkAdConfiguration(
            enabled = "".isNotBlank() && placements.isNotEmpty(),
            appId = "",
            placements = placements,
        )
    }

    fun getCurrent(): SdkAdConfiguration = selected ?: getBundled()

    suspend fun resolve(context: Context): SdkAdConfiguration {
        mutex.withLock {
            selected?.let { return it }
            if (CONFIG_URL.isBlank()) {
                selected = getBundled()
                return getBundled()
            }

            val preferences = context.getSharedPreferences(
                "ad_configuration_xiaoshizi_v1_qingmu-online-v2",
                Context.MODE_PRIVATE,
            )
            val raw = preferences.getString("snapshot", null)
            // A stored snapshot that no longer passes decode becomes null, so choose falls back to
            // the bundled configuration.
            val cached = raw?.let(::parse)
            val active = AdConfigurationPolicy.choose(
                cached = cached,
                savedAt = preferences.getLong("saved_at", 0),
                now = System.currentTimeMillis(),
                bundled = getBundled(),
            )
            // Identity check: choose returns the cached object itself when it is fresh, so ===
            // shows which source won.
            origin = if (active === cached) "缓存配置" else "内置配置"

            // Capped at 1.6 s overall, a little above the 1.2 s connect and read timeouts. On
            // timeout the coroutine is cancelled, which disconnects the connection and yields
            // null.
            val downloaded = withTimeoutOrNull(1_600) { download(context) }
            val decoded = downloaded?.let(::parse)
            // Keeps a more specific HTTP or connection message already set by download. Otherwise
            // a null body is reported as a timeout and an undecodable one as a format failure.
            if (decoded == null && failure == null) {
                failure = if (downloaded == null) "配置请求超时" else "配置格式校验失败"
            }
            val resolved = if (decoded != null) {
                failure = null
                origin = "服务端配置"
                // The raw data text is stored rather than the decoded value, so the next resolve
                // runs it through parse and all checks again; saved_at starts its TTL.
                preferences.edit()
                    .putString("snapshot", downloaded)
                    .putLong("saved_at", System.currentTimeMillis())
                    .apply()
                decoded
            } else {
                active
            }
            selected = resolved
            return resolved
        }
    }

    /**
     * Any exception, including malformed JSON, yields null. Every format's placement is kept, so
     * reward, full-screen and inline ads can be configured as well as splash and interstitial.
     */
    private fun parse(raw: String): SdkAdConfiguration? = runCatching {
        val json = JSONObject(raw)
        val fields = buildMap<String, Any?> {
            json.keys().forEach { key -> put(key, json.opt(key)) }
        }
        AdConfigurationPolicy.decode(
            fields = fields,
            packageName = "com.qingsuan.calculator",
            clientKey = "qingmu-online-v2",
        )
    }.getOrNull()

    /**
     * Wraps the blocking HttpURLConnection call in a suspending one. The request runs on executor
     * and resumes with the data object's JSON text, or with null on any failure.
     */
    private suspend fun download(context: Context): String? =
        suspendCancellableCoroutine { continuation ->
            val connection = (URL(CONFIG_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1_200
                readTimeout = connectTimeout
                // Redirects are not followed, so a 3xx response falls into the non-OK branch
                // below.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-App-Version", "0.8.44")
            }
            continuation.invokeOnCancellation { connection.disconnect() }

            executor.execute {
                val result = try {
                    run request@{
                        if (!continuation.isActive || !CONFIG_URL.startsWith("https://")) return@request null
                        when (val code = connection.responseCode) {
                            HttpURLConnection.HTTP_OK -> connection.inputStream.use { input ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(2_048)
                                var total = 0
                                // Reads at most one buffer past the 16,384-byte cap. A 16,384-byte
                                // body ends when read returns -1 and is kept, while 16,385 bytes
                                // push total over the cap and the size check drops the body.
                                while (continuation.isActive && total <= 16_384) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    output.write(buffer, 0, read)
                                }
                                val payload = output.toByteArray().takeIf { it.size <= 16_384 } ?: return@request null
                                val envelope = JSONObject(payload.toString(Charsets.UTF_8))
                                // Only the nested data object is passed on; a body without one
                                // yields null.
                                envelope.optJSONObject("data")?.toString()
                            }
                            else -> {
                                failure = "配置请求失败（HTTP $code）"
                                null
                            }
                        }
                    }
                } catch (error: Exception) {
                    failure = "配置连接失败（${error.javaClass.simpleName}）"
                    null
                } finally {
                    connection.disconnect()
                }
                // Skipped after cancellation, because the timeout has already given the caller its
                // result.
                if (continuation.isActive) continuation.resume(result)
            }
        }
}
