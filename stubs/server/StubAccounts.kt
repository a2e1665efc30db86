// Stand-in for the app's API server (https://app.example/v1/...): accounts and tokens, cloud history,
// device reports, activity and ops events, danmaku and playback sessions, kept in memory and read back.
package stubs.server

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Random
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A legacy member (made by an older app version) has no username or password until it enrolls. */
class StubUser(val id: String, var username: String?, var salt: String, var hash: String)
class StubToken(val value: String, val owner: String, val user: StubUser?, @Volatile var expiresAt: Instant)
class StubHistory(val seriesId: String, val episodeId: String, var positionMs: Long, var durationMs: Long, var completed: Boolean, var updatedAt: Instant)
class StubPlayback(val id: String, val seriesId: String, val episodeId: String, val owner: String?, val viewingId: String?, val quality: String, var expiresAt: Instant)
class StubDanmaku(val id: String, val positionMs: Long, val text: String, val color: String, val owner: String?, val clientId: String?) {
    fun json(): JSONObject = JSONObject().put("id", id).put("positionMs", positionMs).put("text", text).put("color", color)
}

/** All state of the stand-in; callers hold the backend's lock. */
class StubAccounts(private val catalog: StubCatalog) {
    val users = LinkedHashMap<String, StubUser>()
    val tokens = HashMap<String, StubToken>()
    /** Cloud history per owner (user id, or guest id for a guest token), keyed "seriesId:episodeId". */
    val history = HashMap<String, LinkedHashMap<String, StubHistory>>()
    val activityEvents = LinkedHashMap<String, JSONObject>()
    val opsEvents = LinkedHashMap<String, JSONObject>()
    val deviceStartups = ArrayList<JSONObject>()
    /** Device identifiers per user id, then per device id. */
    val deviceIdentifiers = HashMap<String, MutableMap<String, JSONObject>>()
    val playbacks = HashMap<String, StubPlayback>()
    private val viewings = HashMap<String, StubPlayback>()
    private val sequences = HashMap<String, Long>()
    private val danmaku = HashMap<String, MutableList<StubDanmaku>>()
    private val lastPost = HashMap<String, Long>()
    private val failedLogins = HashMap<String, MutableList<Long>>()
    private var guests = 0
    private var members = 0
    private var comments = 0

    init {
        val demo = addUser("demo", "demo1234")
        catalog.series.filter { it.category == "tv" && it.source == "小柿子片源" }.take(2).forEachIndexed { i, s ->
            history.getOrPut(demo.id) { LinkedHashMap() }["${s.id}:${s.episodes[i].id}"] =
                StubHistory(s.id, s.episodes[i].id, 3_000L * (i + 1), CLIP_MS, false, Instant.now().minus(Duration.ofHours(i + 1L)))
        }
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private fun hash(salt: String, password: String) = sha256("$salt:$password")
    private fun addUser(name: String, password: String) = UUID.randomUUID().toString().let { salt ->
        StubUser("u_${++members}", name, salt, hash(salt, password)).also { users[name.lowercase()] = it }
    }
    private fun checkNew(name: String, password: String) {
        if (!name.matches(Regex("[\\p{L}\\p{N}_]{3,24}")) || password.length !in 6..64) bad()
        if (users.containsKey(name.lowercase())) fail(409, "USERNAME_TAKEN")
    }
    private fun text(body: JSONObject, name: String) = body.optString(name).trim().takeIf { it.isNotEmpty() } ?: bad()

    /** A missing, unknown or expired bearer is 401, which the app takes as the end of that session. */
    fun token(bearer: String?): StubToken {
        val token = tokens[bearer ?: fail(401, "AUTH_REQUIRED")] ?: fail(401, "AUTH_REQUIRED")
        if (!token.expiresAt.isAfter(Instant.now())) fail(401, "AUTH_REQUIRED")
        return token
    }
    private fun member(bearer: String?) = token(bearer).also { if (it.user == null) fail(403, "AUTH_REQUIRED") }

    /** Ends a token or a playback session at once (for tests of the expiry paths). */
    fun expire(id: String) {
        val past = Instant.now().minusSeconds(1)
        tokens[id]?.expiresAt = past
        playbacks[id]?.expiresAt = past
    }

    private fun userJson(user: StubUser?): JSONObject =
        JSONObject().put("id", user?.id ?: JSONObject.NULL).put("username", user?.username ?: JSONObject.NULL)

    private fun session(user: StubUser?): JSONObject {
        val token = StubToken((if (user == null) "gst_" else "mbr_") + UUID.randomUUID().toString().replace("-", ""),
            user?.id ?: "g_${++guests}", user, now().plus(Duration.ofDays(30)))
        tokens[token.value] = token
        return JSONObject().put("accessToken", token.value).put("tokenType", "Bearer")
            .put("expiresAt", token.expiresAt.toString()).put("user", userJson(user))
    }

    fun guest() = session(null)

    /** Login and register act from a live (guest) session; five failed logins a minute are throttled. */
    fun authenticate(bearer: String?, body: JSONObject, register: Boolean): JSONObject {
        token(bearer)
        val name = text(body, "username")
        val password = body.optString("password").takeIf { it.isNotEmpty() } ?: bad()
        val deviceId = text(body, "deviceId")
        val user = if (register) {
            if (!body.optBoolean("consent")) bad()
            checkNew(name, password)
            addUser(name, password)
        } else {
            val now = System.currentTimeMillis()
            val failures = failedLogins.getOrPut(name.lowercase()) { ArrayList() }.apply { removeAll { now - it >= 60_000 } }
            if (failures.size >= 5) fail(429, "RATE_LIMITED", ((failures.first() + 60_000 - now + 999) / 1000).toInt())
            users[name.lowercase()]?.takeIf { it.hash == hash(it.salt, password) }
                ?: run { failures.add(now); fail(401, "INVALID_CREDENTIALS") }
        }
        body.optJSONObject("identifiers")?.let { deviceIdentifiers.getOrPut(user.id) { LinkedHashMap() }[deviceId] = it }
        return session(user)
    }

    /** A session of a legacy member, as an older app version left it on a device. */
    fun legacy() = session(StubUser("u_${++members}", null, "", ""))

    /** Names a legacy member; its old token ends and a new member session is returned. */
    fun enroll(bearer: String?, body: JSONObject): JSONObject {
        val token = member(bearer)
        val user = token.user!!
        if (user.username != null) fail(409, "ALREADY_ENROLLED")
        val name = text(body, "username")
        val password = body.optString("password")
        text(body, "deviceId")
        checkNew(name, password)
        user.username = name
        user.salt = UUID.randomUUID().toString()
        user.hash = hash(user.salt, password)
        users[name.lowercase()] = user
        tokens.remove(token.value)
        return session(user)
    }

    fun logout(bearer: String?): JSONObject = JSONObject().also { tokens.remove(token(bearer).value) }

    fun me(bearer: String?): JSONObject = userJson(member(bearer).user)

    /** Newest first, 50 a page from `offset`. */
    fun history(bearer: String?, q: Map<String, String>): JSONObject {
        val owner = token(bearer).owner
        val offset = intParam(q, "offset", 0, 0..1_000_000)
        val rows = history[owner]?.values.orEmpty().sortedByDescending { it.updatedAt }
        return JSONObject().put("total", rows.size).put("items", JSONArray(rows.drop(offset).take(50).map { h ->
            val s = catalog.find(h.seriesId)
            JSONObject().put("seriesId", h.seriesId).put("episodeId", h.episodeId).put("title", s.title).put("coverUrl", s.coverUrl)
                .put("positionMs", h.positionMs).put("durationMs", h.durationMs).put("completed", h.completed)
                .put("updatedAt", h.updatedAt.toString())
        }))
    }

    fun saveIdentifiers(bearer: String?, body: JSONObject): JSONObject {
        val user = member(bearer).user!!
        val deviceId = text(body, "deviceId")
        deviceIdentifiers.getOrPut(user.id) { LinkedHashMap() }[deviceId] = body.optJSONObject("identifiers") ?: bad()
        return JSONObject().put("deviceId", deviceId).put("saved", true)
    }

    fun startup(bearer: String?, body: JSONObject): JSONObject {
        val owner = token(bearer).owner
        text(body, "deviceId")
        if (body.optJSONObject("identifiers") == null || body.opt("consentVersion") != 1) bad()
        deviceStartups += JSONObject(body.toString()).put("owner", owner).put("receivedAt", now().toString())
        return JSONObject().put("recorded", true)
    }

    /** A batch (JSON array) of account actions; repeats of an eventId are accepted once. */
    fun activity(bearer: String?, body: Any?): JSONObject {
        val owner = token(bearer).owner
        val events = body as? JSONArray ?: bad()
        val rows = (0 until events.length()).map { i ->
            (events.optJSONObject(i) ?: bad()).also { text(it, "eventId"); text(it, "action") }
        }
        rows.forEach { activityEvents.putIfAbsent(it.getString("eventId"), JSONObject(it.toString()).put("owner", owner)) }
        return JSONObject().put("accepted", rows.size)
    }

    /** A heartbeat of a viewing opened with this owner's token; it moves that owner's history row. */
    fun heartbeat(bearer: String?, body: JSONObject): JSONObject {
        val owner = token(bearer).owner
        val viewing = viewings[text(body, "viewingId")] ?: bad()
        if (viewing.owner != owner) fail(403, "FORBIDDEN")
        val sequence = body.optLong("sequence", -1).takeIf { it >= 0 } ?: bad()
        if (sequence <= (sequences[viewing.viewingId] ?: -1)) return JSONObject().put("accepted", false)
        sequences[viewing.viewingId!!] = sequence
        record(owner, viewing).apply {
            positionMs = body.optLong("positionMs"); durationMs = body.optLong("durationMs", durationMs)
            completed = body.optBoolean("completed"); updatedAt = now()
        }
        return JSONObject().put("accepted", true)
    }

    private fun record(owner: String, p: StubPlayback) = history.getOrPut(owner) { LinkedHashMap() }
        .getOrPut("${p.seriesId}:${p.episodeId}") { StubHistory(p.seriesId, p.episodeId, 0, CLIP_MS, false, now()) }

    /** Returns how many events were taken; 413 for an oversized batch, 422 when an event is malformed. */
    fun ops(bearer: String?, body: JSONObject): Int {
        val owner = token(bearer).owner
        val events = body.optJSONArray("events") ?: bad()
        if (events.length() > 100) fail(413, "PAYLOAD_TOO_LARGE")
        val rows = (0 until events.length()).map { i ->
            events.optJSONObject(i)?.takeIf { it.optString("id").isNotBlank() && it.optString("type").isNotBlank() && it.opt("ts") is Number }
                ?: fail(422, "INVALID_EVENT")
        }
        rows.forEach { opsEvents.putIfAbsent(it.getString("id"), JSONObject(it.toString()).put("owner", owner)) }
        return rows.size
    }

    private val seedTexts = listOf("前方高能", "好看！", "哈哈哈哈", "这段太燃了", "打卡", "画面好清晰", "第一次看", "演技在线", "名场面", "弹幕护体")
    private val seedColors = listOf("#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFD54F", "#4FC3F7")

    private fun comments(seriesId: String, episodeId: String): MutableList<StubDanmaku> {
        catalog.episode(catalog.find(seriesId), episodeId)
        return danmaku.getOrPut("$seriesId|$episodeId") {
            val r = Random("$seriesId|$episodeId".hashCode().toLong())
            MutableList(12) { i -> StubDanmaku("dm_${episodeId}_$i", r.nextInt(CLIP_MS.toInt()).toLong(),
                seedTexts[r.nextInt(seedTexts.size)], seedColors[r.nextInt(seedColors.size)], null, null) }
        }
    }

    /** One minute segment of an episode's comments, 30 a page. */
    fun danmaku(seriesId: String, episodeId: String, q: Map<String, String>): JSONObject {
        val segment = q["segment"]?.toLongOrNull()?.takeIf { it in 0..1439 } ?: bad()
        val rows = comments(seriesId, episodeId).filter { it.positionMs / 60_000 == segment }.sortedBy { it.positionMs }
        return pageOf(rows, q["cursor"], 30) { it.json() }
    }

    /** Needs a session; one comment per owner every 5 s (429 with Retry-After); a repeated clientId returns the first. */
    fun postDanmaku(seriesId: String, episodeId: String, bearer: String?, body: JSONObject): JSONObject {
        val owner = token(bearer).owner
        val list = comments(seriesId, episodeId)
        val clientId = text(body, "clientId")
        list.firstOrNull { it.owner == owner && it.clientId == clientId }?.let { return it.json() }
        val now = System.currentTimeMillis()
        val wait = (lastPost[owner] ?: 0L) + 5_000 - now
        if (wait > 0) fail(429, "RATE_LIMITED", ((wait + 999) / 1000).toInt())
        val text = body.optString("text").trim().takeIf { it.length in 1..50 } ?: bad()
        val position = body.optLong("positionMs", -1).takeIf { it in 0..86_399_999 } ?: bad()
        val color = body.optString("color", "#FFFFFF").takeIf { it.matches(Regex("#[0-9A-Fa-f]{6}")) } ?: bad()
        lastPost[owner] = now
        return StubDanmaku("dm_u${++comments}", position, text, color.uppercase(), owner, clientId).also { list += it }.json()
    }

    private val qualities = listOf("auto" to "自动", "720p" to "720P", "480p" to "480P")

    private fun sessionJson(p: StubPlayback): JSONObject = JSONObject()
        .put("manifestUrl", "https://media-api.example/hls/${p.id}/index.m3u8").put("sessionId", p.id)
        .put("expiresAt", p.expiresAt.toString()).put("defaultQuality", p.quality)
        .put("qualities", JSONArray(qualities.map { (id, label) -> JSONObject().put("id", id).put("label", label) }))
        .apply { p.viewingId?.let { put("viewingId", it) } }

    /** Anonymous sessions are allowed; with a token the session gets a viewingId and a history row. */
    fun playback(bearer: String?, body: JSONObject): JSONObject {
        val owner = bearer?.let { token(it).owner }
        val series = catalog.find(text(body, "seriesId"))
        val episode = catalog.episode(series, text(body, "episodeId"))
        episode.unavailableReason?.let { fail(403, it) }
        val quality = body.optString("preferredQuality", "auto")
        if (quality !in qualities.map { it.first } + listOf("line_1", "line_2")) bad()
        val p = StubPlayback("ps_" + UUID.randomUUID().toString().replace("-", ""), series.id, episode.id, owner,
            owner?.let { "vw_" + UUID.randomUUID().toString().replace("-", "") },
            quality.takeIf { q -> qualities.any { it.first == q } } ?: "auto", now().plus(Duration.ofMinutes(15)))
        playbacks[p.id] = p
        p.viewingId?.let { viewings[it] = p }
        owner?.let { record(it, p).updatedAt = now() }
        series.plays++
        return sessionJson(p)
    }

    fun refresh(id: String): JSONObject {
        val p = playbacks[id]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: fail(410, "SESSION_EXPIRED")
        p.expiresAt = now().plus(Duration.ofMinutes(15))
        return sessionJson(p)
    }
}
