/*
 * Wraps a JSON catalog and playback API reached under baseUrl/v1 and maps its replies into Series,
 * Page, Ranking, danmaku and PlaybackSession models. Every endpoint method goes through request,
 * which refuses calls when unconfigured or inside a stored rate-limit window, times selected
 * routes through Ops, and then calls requestOnce. requestOnce sends the OkHttp call, stores 429
 * windows, tells accounts when a bearer expired, and unwraps the "data" envelope. The catalog
 * cache loads its pages through home, theater or series according to its key. Short-drama items
 * are filtered out in every series list parser.
 */
package com.galtedex.app

import android.net.Uri
import android.os.SystemClock
import android.text.Html
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * When cacheDirectory is null the catalog cache gets no snapshot store, so pages can only be
 * served from memory or the network.
 */
class YueApi(private val baseUrl: String, cacheDirectory: File? = null) {
    var accounts: AccountManager? = null
    val configured = baseUrl.startsWith("https://")
    /**
     * Maps an endpoint path without its query to the epoch millis until which calls to it are
     * refused; requestOnce writes it on a 429 and request reads it, and entries are only outdated
     * by time, never removed.
     */
    private val rateLimits = ConcurrentHashMap<String, Long>()
    /** 响应 Link 头中 rel="source" 解析出的页面 URL。 */
    @Volatile
    var sourceCodeUrl: String? = null
        private set
    /**
     * The snapshot folder name hashes "posters-v1|" plus baseUrl, so different servers never share
     * a folder.
     */
    internal val catalog = CatalogPageCache(
        cacheDirectory?.let { CatalogSnapshotStore(File(it, OfflinePolicy.hash("posters-v1|$baseUrl"))) },
        loader = { key ->
            if (key == "home-v2") loadHomeCatalog { cursor -> home(cursor) }
            else {
                // Keys other than "home-v2" are either "theater:<query>", whose rest is passed to
                // theater as is, or a category key.
                val page = when {
                    key.startsWith("theater:") -> theater(key.removePrefix("theater:"))
                    else -> {
                        // "category:all" becomes a null genre, meaning the unfiltered latest list.
                        val value = key.removePrefix("category:")
                        series(value.takeUnless { it == "all" })
                    }
                }
                // Non-home pages carry null in the first slot; only the home loader fills it.
                CatalogPage(null, page.items, page.nextCursor, page.totalApprox)
            }
        },
    )
    @Volatile
    internal var filterCache: List<CatalogFilters> = emptyList()

    /**
     * isNull is true for both a missing key and JSON null, so absent, null and blank values all
     * give null.
     */
    private fun JSONObject.optNonBlank(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

    /**
     * The token default reads accounts.token at call time; callers pass null to send no bearer at
     * all.
     */
    private suspend fun request(path: String, body: Any? = null, post: Boolean = false, token: String? = accounts?.token, detail: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        if (!configured) throw ApiFailure("API_NOT_CONFIGURED", null)

        val baseEndpoint = path.substringBefore('?')
        // Rounds the remaining window up to whole seconds: a limit 1500 ms ahead gives
        // (1500+999)/1000 = 2; no entry or an expired one gives a value ≤ 0 and the call proceeds.
        val waiting = ((rateLimits[baseEndpoint] ?: 0L) - System.currentTimeMillis() + 999) / 1000
        if (waiting > 0) throw ApiFailure("RATE_LIMITED", null, 429, waiting.toInt())

        // Only home, search, playback-sessions and detail reads get a metrics label; every other
        // call emits no api_fail or api_ms event.
        val route = when (baseEndpoint) {
            "home" -> "home"
            "search" -> "search"
            "playback-sessions" -> "play"
            else -> if (detail) "detail" else null
        }
        val start = SystemClock.elapsedRealtime()

        // The call runs inside ApiRequestPolicy.execute, which receives the post and detail flags.
        try {
            ApiRequestPolicy.execute(post = post, detail = detail) {
                requestOnce(path, body, post, baseEndpoint, token, detail)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (route != null) Ops.emit("api_fail", label = route)
            throw failure
        } finally {
            // Latency is reported after success or failure, but not when the coroutine was
            // cancelled.
            if (route != null && currentCoroutineContext().isActive) {
                Ops.emit("api_ms", value = SystemClock.elapsedRealtime() - start, label = route)
            }
        }
    }

    internal suspend fun requestOnce(
        path: String,
        body: Any?,
        post: Boolean,
        baseEndpoint: String,
        token: String?,
        detail: Boolean,
    ): JSONObject {
        // path already carries its encoded query string, so it is appended directly after /v1/.
        val request = Request.Builder().url("$baseUrl/v1/$path")
            .header("X-Catalog-Scope", "main-four")
            .header("Accept", "application/json").header("X-App-Version", "0.8.44")
        if (token != null) request.header("Authorization", "Bearer $token")
        // A POST with no body sends an empty JSON object.
        if (post) request.post((body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        // Detail reads use the separate detailClient; all other calls share ApiHttp.client.
        val call = (if (detail) ApiHttp.detailClient else ApiHttp.client).newCall(request.build())
        val response = call.awaitApiResponse()

        // 响应 Link 头里 rel="source" 的页面 URL（RFC 8288）记录到 sourceCodeUrl。
        response.link?.let { h -> Regex("<(https://[^>]+)>;\\s*rel=\\\"source\\\"").find(h)?.groupValues?.get(1)?.let { sourceCodeUrl = it } }

        val body = response.body
        // A 2xx body that is not valid JSON throws from the JSONObject constructor, while an
        // unparseable error body just yields null so the status code can still be reported.
        val json = if (response.status in 200..299) JSONObject(body) else runCatching { JSONObject(body) }.getOrNull()
        // The body's requestId wins; the response's own requestId is the fallback.
        val requestId = json?.optString("requestId")?.takeIf { it.isNotBlank() } ?: response.requestId
        if (response.status == 429) {
            // A missing or non-numeric Retry-After means 60 s, and the value is clamped to
            // 1..3600, so "0" becomes 1 and "7200" becomes 3600.
            val wait = (response.retryAfter?.toIntOrNull() ?: 60).coerceIn(1, 3600)
            rateLimits[baseEndpoint] = System.currentTimeMillis() + wait * 1000L
            throw ApiFailure("RATE_LIMITED", requestId, response.status, wait)
        }
        // 401 且 code 不是 INVALID_CREDENTIALS 时才视为当前 bearer 失效；凭据错误的 401 不使 token 过期。
        if (response.status == 401 && json?.optString("code") != "INVALID_CREDENTIALS") accounts?.expired(token)
        // The error code is the body's "code", or HTTP_<status> when the body or the field is
        // missing, e.g. HTTP_503.
        if (response.status !in 200..299) throw ApiFailure(json?.optString("code", "HTTP_${response.status}") ?: "HTTP_${response.status}", requestId, response.status)
        // ops/events 的响应可能不带 data 信封，直接返回含 accepted 的对象。
        if (baseEndpoint == "ops/events" && json?.has("accepted") == true) return json
        // A 2xx reply without a "data" object is reported as INVALID_RESPONSE with the status
        // attached.
        return json?.optJSONObject("data") ?: throw ApiFailure("INVALID_RESPONSE", requestId, response.status)
    }

    // 路径段与查询值统一用 URLEncoder（UTF-8）编码。
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    /**
     * id, title and coverUrl are required and throw JSONException when absent; genres are joined
     * with " · "; the synopsis is stripped of HTML, NBSP becomes a space and whitespace runs
     * collapse; an episode without a number gets its array index plus one; every lines entry must
     * be an object; score is kept only within 0..10 and heat only above 0.
     */
    private fun series(json: JSONObject): Series {
        val episodes = json.optJSONArray("episodes")
        val lines = json.optJSONArray("lines")
        // episodes/lines 缺失或不是数组时视作空集合。
        return Series(
            id = json.getString("id"), title = json.getString("title"), coverUrl = json.getString("coverUrl"),
            genres = json.optJSONArray("genres")?.let { a -> (0 until a.length()).joinToString(" · ") { a.optString(it) } }.orEmpty(),
            status = json.optString("status"), episodeCount = json.optInt("episodeCount"),
            rightsStatus = json.optString("rightsStatus", "unavailable"),
            synopsis = if (json.isNull("synopsis")) "" else Html.fromHtml(json.optString("synopsis"), 0).toString()
                .replace('\u00a0', ' ').replace(Regex("\\s+"), " ").trim(),
            year = if (json.isNull("year")) null else json.optInt("year"),
            episodes = episodes?.let { a -> (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { e ->
                val order = e.optInt("number", i + 1); Episode(
                    e.getString("id"), order, e.optString("title", "第 $order 集"),
                    e.optBoolean("playable"), e.optLong("durationMs"),
                    if (e.isNull("unavailableReason")) null else e.optString("unavailableReason")
                )
            } } }.orEmpty(),
            lines = lines?.let { a -> (0 until a.length()).map { a.getJSONObject(it).run { Quality(getString("id"), getString("label")) } } }.orEmpty(),
            region = json.optNonBlank("region"), score = json.optDouble("score").takeIf { !json.isNull("score") && it in 0.0..10.0 },
            heat = json.optLong("heat").takeIf { !json.isNull("heat") && it > 0 }, language = json.optNonBlank("language"), categoryId = json.optNonBlank("categoryId"),
            remarks = if (json.isNull("remarks")) "" else json.optString("remarks"), actors = if (json.isNull("actors")) "" else json.optString("actors"),
            directors = if (json.isNull("directors")) "" else json.optString("directors"), releaseDate = if (json.isNull("releaseDate")) "" else json.optString("releaseDate"),
        )
    }
    /**
     * Non-object entries are skipped and isShortDrama items are dropped, so a page may hold fewer
     * items than requested.
     */
    private fun seriesArray(array: JSONArray) = (0 until array.length())
        .mapNotNull { array.optJSONObject(it)?.let(::series)?.takeUnless { item -> item.isShortDrama() } }

    /**
     * totalApprox is null only when the key is absent; a present but non-numeric value becomes 0
     * through optInt.
     */
    private fun page(json: JSONObject) = Page(json.optJSONArray("items")?.let(::seriesArray).orEmpty(),
        json.optNonBlank("nextCursor"), if (json.has("totalApprox")) json.optInt("totalApprox") else null)

    /**
     * Fetches 24 items per page; the cursor from the previous Home is URL-encoded into the query.
     */
    suspend fun home(cursor: String? = null): Home = withContext(Dispatchers.IO) { val data = request("home?layout=sections-v1&pageSize=24${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}")
        Home(data.optJSONArray("featured")?.let(::seriesArray).orEmpty(),
            data.optJSONArray("recommendations")?.let(::seriesArray).orEmpty(), data.optNonBlank("nextCursor")) }

    /**
     * Each value list is deduplicated in first-seen order; any missing id, filters object or key
     * array throws, and filterCache then keeps its previous list.
     */
    internal suspend fun catalogFilters(): List<CatalogFilters> {
        val items = request("catalog-filters").getJSONArray("items")
        return (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            val filters = item.getJSONObject("filters")
            fun values(key: String) = filters.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }.distinct()
            CatalogFilters(item.getString("id"), values("class"), values("area"), values("lang"), values("year"))
        }.also { filterCache = it }
    }

    /**
     * A reply without items gives an empty list rather than an error.
     */
    suspend fun genres(): List<Genre> { val a = request("genres").optJSONArray("items") ?: return emptyList()
        // short_drama 分类不进入目录浏览。
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { g -> Genre(g.getString("id"), g.getString("name")) }
            ?.takeUnless { g -> g.id == "short_drama" } } }
    /**
     * Fetches 20 items per page, newest first, with an optional genre filter.
     */
    suspend fun series(genre: String? = null, cursor: String? = null): Page = withContext(Dispatchers.IO) {
        page(request("series?pageSize=20&sort=latest${genre?.let { "&genreId=${encode(it)}" }.orEmpty()}${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}")) }
    /**
     * query is inserted unencoded, so callers must pass an already formed query string; pages are
     * 21 items.
     */
    suspend fun theater(query: String, cursor: String? = null) =
        page(request("series?pageSize=21&${query}${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}"))

    /**
     * updatedAt is required; items without a series object are skipped.
     */
    suspend fun rankings(type: String, category: String? = null): Ranking { val j = request("rankings?type=${encode(type)}${category?.let { "&genreId=${encode(it)}" }.orEmpty()}")
        return Ranking(j.getString("updatedAt"), j.optJSONArray("items")?.let { a -> (0 until a.length()).mapNotNull {
            // 每个 item 的 series 复用同一 Series 映射。
            a.optJSONObject(it)?.optJSONObject("series")?.let(::series)?.takeUnless(Series::isShortDrama) } }.orEmpty(),
            j.optString("source"), j.optString("period")) }
    suspend fun search(query: String, cursor: String? = null) =
        page(request("search?q=${encode(query)}&pageSize=20${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}"))

    /**
     * text and seriesId are required on each suggestion, while coverUrl may be missing.
     */
    suspend fun suggestions(query: String) = request("search/suggest?q=${encode(query)}")
        .optJSONArray("suggestions")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).let { o -> SearchSuggestion(o.getString("text"), o.getString("seriesId"), o.optString("coverUrl")) } } }.orEmpty()

    suspend fun sources(id: String) = request("series/${encode(id)}/sources")
        .optJSONArray("items")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).let { o -> VideoSource(o.getString("seriesId"), o.getString("name"), o.getString("title"), o.optString("coverUrl"), o.optInt("episodeCount"), o.optBoolean("preferred")) } } }.orEmpty()

    /**
     * Comments without a color get white.
     */
    private fun danmaku(j: JSONObject) = DanmakuComment(j.getString("id"), j.getLong("positionMs"), j.getString("text"), j.optString("color", "#FFFFFF"))
    // 公开读取不附加账号 bearer。
    suspend fun danmaku(seriesId: String, episodeId: String, segment: Long, cursor: String? = null): DanmakuPage {
        // items is required here, so a reply without it throws instead of giving an empty page.
        val j = request("series/${encode(seriesId)}/episodes/${encode(episodeId)}/danmaku?segment=$segment${cursor?.let { "&cursor=${encode(it)}" }.orEmpty()}", token = null)
        val array = j.getJSONArray("items")
        return DanmakuPage((0 until array.length()).map { danmaku(array.getJSONObject(it)) }, j.optNonBlank("nextCursor"))
    }

    suspend fun sendDanmaku(seriesId: String, episodeId: String, clientId: String, positionMs: Long, text: String, color: String): DanmakuComment {
        // Posting needs a token from accounts.ensure; without one the call fails with
        // AUTH_REQUIRED before any request is sent.
        val token = accounts?.ensure() ?: throw ApiFailure("AUTH_REQUIRED", null)
        val body = JSONObject().put("clientId", clientId).put("positionMs", positionMs).put("text", text).put("color", color)
        return danmaku(request("series/${encode(seriesId)}/episodes/${encode(episodeId)}/danmaku", body, true, token))
    }

    // 按 id 读取 /series/{id}/metadata 中的 coverUrl。
    suspend fun poster(id: String): String =
        request("series/${encode(id)}/metadata").optString("coverUrl")

    /**
     * metadata uses the normal client and no route label, while detail and openDetail go through
     * detailClient and are timed under "detail".
     */
    suspend fun metadata(id: String) = series(request("series/${encode(id)}/metadata"))
    /** 带 preferHighSpeed=true 的详情读取。 */
    suspend fun openDetail(id: String) = series(request("series/${encode(id)}?preferHighSpeed=true", token = accounts?.token, detail = true))
    suspend fun detail(id: String): Series = withContext(Dispatchers.IO) { series(request("series/${encode(id)}", detail = true)) }

    /**
     * The request is a POST exactly when a body is given; otherwise it is a GET.
     */
    suspend fun accountRequest(path: String, body: Any? = null, tokenOverride: String? = accounts?.token) = request(path, body, body != null, tokenOverride)

    suspend fun playback(
        seriesId: String,
        episodeId: String,
        quality: String = "auto",
        casting: Boolean = false,
        clientViewId: String? = null,
        opsView: String? = null,
    ): PlaybackSession {
        // The token may be null when accounts is unset or ensure yields none; playback is still
        // requested, just without a bearer.
        val token = accounts?.ensure()
        // opsView：发起解析请求的播放器视图；parse_request/parse_fail 在这里上报。
        if (opsView != null) Ops.emit("parse_request", view = opsView, series = seriesId, episode = episodeId)
        val data = try {
            val body = JSONObject().put("seriesId", seriesId).put("episodeId", episodeId).put("preferredQuality", quality)
            if (casting) body.put("playbackDevice", "dlna")
            // clientViewId is sent only for signed-in requests.
            if (clientViewId != null && token != null) body.put("clientViewId", clientViewId)
            request("playback-sessions", body, true, token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (opsView != null) Ops.emit("parse_fail", view = opsView, series = seriesId, episode = episodeId, label = (e as? ApiFailure)?.code ?: e.javaClass.simpleName)
            throw e
        }
        // The token used is stored as ownerToken on the returned session.
        return parseSession(data).copy(ownerToken = token)
    }

    /**
     * Refresh posts an empty object with the current default token and leaves ownerToken unset.
     */
    suspend fun refresh(sessionId: String) = parseSession(request("playback-sessions/${encode(sessionId)}/refresh", JSONObject(), true))
    private fun parseSession(data: JSONObject): PlaybackSession {
        // The manifest URL goes through routePlaybackUrl with baseUrl, and the result must be
        // https with a host.
        val playableUrl = routePlaybackUrl(data.getString("manifestUrl"), baseUrl)
        val uri = Uri.parse(playableUrl)
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) throw ApiFailure("INVALID_PLAYBACK_URL", null)
        val lines = data.getJSONArray("qualities")
        val qualities = (0 until lines.length()).map { lines.getJSONObject(it).let { line -> Quality(line.getString("id"), line.getString("label")) } }
        val defaultQuality = data.getString("defaultQuality")
        // defaultQuality must match one of the listed quality ids, otherwise the reply counts as
        // invalid.
        if (qualities.none { it.id == defaultQuality }) throw ApiFailure("INVALID_RESPONSE", null)
        return PlaybackSession(
            playableUrl, data.getString("sessionId"), Instant.parse(data.getString("expiresAt")),
            qualities, defaultQuality, viewingId = data.optString("viewingId").takeUnless { id -> id.isBlank() || id == "null" },
        )
    }

    /**
     * Stricter than parseSession: it also rejects URLs with user info or a fragment, and it runs
     * on the IO dispatcher because execute blocks.
     */
    suspend fun mediaMimeType(manifestUrl: String): String = withContext(Dispatchers.IO) {
        val uri = Uri.parse(manifestUrl)
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) throw ApiFailure("INVALID_PLAYBACK_URL", null)
        // 只发 HEAD 请求，不读取响应正文。
        val request = Request.Builder().url(manifestUrl).head().build()
        ApiHttp.mediaProbeClient.newCall(request).execute().use { response ->
            if (response.code !in 200..299) throw ApiFailure("HTTP_${response.code}", null, response.code)
            // HLS detection wins over the Content-Type header; a missing header returns an empty
            // string.
            if (HlsManifest.looksLike(response)) return@withContext "application/vnd.apple.mpegurl"
            response.header("Content-Type") ?: return@withContext ""
        }
    }
}
