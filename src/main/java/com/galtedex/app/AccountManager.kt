/*
 * Keeps the app's account session, which is either a guest or a member, and stores it encrypted in
 * shared preferences. It also queues activity reports in a local SQLite outbox, which background
 * work uploads. ensure() is the entry point: it returns a live access token from memory, the
 * stored member, the stored guest or a new guest session, in that order, and the state flow
 * follows the active session. Calls that change the account take ensure()'s token as the owner and
 * then, inside mutex, check that this token is still current before they send. Reports are
 * encrypted one row at a time together with their owner's token, and flush() sends them oldest
 * first, both every ten seconds from the init loop and before logout.
 */
package com.galtedex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing an instance registers it on api.accounts and starts the background loop straight
 * away.
 */
class AccountManager(context: Context, private val api: YueApi) {
    @Volatile private var active: JSONObject? = null
    private val app = context.applicationContext
    internal val vault = TokenVault()
    private val prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE)
    /**
     * Null means no choice has been stored yet; the contains check keeps that case apart from a
     * stored false.
     */
    private val startupState = MutableStateFlow(prefs.takeIf { it.contains("startupDevicesV1") }?.getBoolean("startupDevicesV1", false))
    val startupConsent: StateFlow<Boolean?> = startupState
    /**
     * With SupervisorJob, a failing launched coroutine does not cancel the polling loop or the
     * other launched coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * mutex guards session swaps; uploadMutex only serialises flush, so two drains cannot send the
     * same head row.
     */
    private val mutex = Mutex()
    private val uploadMutex = Mutex()
    // Local outbox of encrypted requests waiting to be uploaded.
    internal val queue = object : SQLiteOpenHelper(context, "account_outbox.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Each body is an encrypted JSON holding the path, payload and token written by
            // enqueue.
            db.execSQL("CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    private val _state = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = _state

    // Prefers a stored fallback, then the Android ID, then a new random id.
    val deviceId by lazy {
        var fallback = prefs.getString("deviceFallback", null)
        val androidId = AccountDeviceReport.androidId(app).value
        // Only a new random id is ever saved; when an Android ID exists, it is read again on the
        // first access after each start.
        if (fallback == null) {
            fallback = androidId ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("deviceFallback", it).commit()
            }
        }
        "ddg_" + OfflinePolicy.hash("dadigua/account-device/v1/$fallback").take(32)
    }
    // Built after the deviceId delegate: OpsEvents' writer reads deviceId as soon as it records.
    internal val ops = OpsEvents(app, this, api)

    init {
        api.accounts = this
        scope.launch {
            // Forces the lazy deviceId on the IO thread before anything else, so a new fallback is
            // committed early.
            deviceId
            // app_open is sent once per start and only if services were already enabled;
            // runCatching swallows failures.
            if (servicesEnabled) runCatching { ensure(); event("app_open") }
            while (isActive) {
                // Every ten seconds the loop refreshes the session and drains the outbox; errors
                // are swallowed so the loop keeps running.
                if (servicesEnabled) runCatching { ensure(); flush() }
                delay(10_000)
            }
        }
    }

    fun setStartupConsent(enabled: Boolean) {
        // apply writes in the background, but the flow changes at once; turning consent off also
        // clears ad identifiers.
        prefs.edit().putBoolean("startupDevicesV1", enabled).apply()
        startupState.value = enabled
        if (!enabled) AdIdentifiers.clear()
        GromoreSupport.updatePrivacy(app)
    }

    suspend fun reportStartup() {
        // Consent and foreground are checked before the lock, after it and after reading
        // identifiers. A change at any of these points returns quietly, while a session change
        // throws SESSION_CHANGED.
        if (startupState.value != true || !AdIdentifiers.isForeground()) return
        val owner = ensure()
        mutex.withLock {
            if (token != owner) throw ApiFailure("SESSION_CHANGED", null)
            if (startupState.value != true || !AdIdentifiers.isForeground()) return
            val identifiers = AccountDeviceReport.read(app)
            if (startupState.value != true || !AdIdentifiers.isForeground()) return
            api.accountRequest(
                "device-startups",
                JSONObject()
                    .put("deviceId", deviceId)
                    .put("identifiers", identifiers)
                    .put("consentVersion", 1),
                owner,
            )
        }
    }

    /**
     * A missing or blank accessToken counts as no token.
     */
    val token get() = active?.optString("accessToken")?.takeIf { it.isNotBlank() }
    /**
     * Either flag turns services on; both default to false.
     */
    val servicesEnabled
        get() = prefs.getBoolean("defaultServicesV2", false) ||
            prefs.getBoolean("privacyAcceptedV1", false)
    internal val hasStoredMember get() = prefs.contains("member")

    /**
     * Yields null when the key is missing, decryption or parsing fails, or expiry falls within 60
     * s. For example, an expiresAt 30 s away reads as null, so a nearly expired session is treated
     * as absent.
     */
    private fun read(key: String): JSONObject? = try {
        prefs.getString(key, null)?.let {
            JSONObject(vault.decrypt(it)).takeIf {
                Instant.parse(it.getString("expiresAt")).isAfter(Instant.now().plusSeconds(60))
            }
        }
    } catch (e: Exception) {
        null
    }

    private fun setActive(value: JSONObject) {
        active = value
        // userId and username become null when they are missing, JSON null or blank.
        val user = value.getJSONObject("user")
        _state.value = AccountState(
            user.takeUnless { it.isNull("id") }?.optString("id")?.takeIf { it.isNotBlank() },
            user.takeUnless { it.isNull("username") }?.optString("username")?.takeIf { it.isNotBlank() },
            true,
        )
    }

    suspend fun ensure(): String = mutex.withLock {
        // The fast path returns the current token while it has more than 60 s left. Otherwise
        // expired(current) drops it and execution falls through to load another session.
        token?.let { current ->
            val value = active!!
            if (Instant.parse(value.getString("expiresAt")).isAfter(Instant.now().plusSeconds(60))) {
                return@withLock current
            }
            expired(current)
        }
        // This is reached only when no valid token is in memory, so a live session keeps working
        // after services are turned off.
        if (!servicesEnabled) throw ApiFailure("PRIVACY_REQUIRED", null)
        val session = read("member") ?: read("guest") ?: api.accountRequest("auth/guest", JSONObject(), null).also {
            // A new guest is committed encrypted before setActive, so the next start reuses it
            // rather than asking for another.
            prefs.edit().putString("guest", vault.encrypt((it as JSONObject).toString())).commit()
        } as JSONObject
        setActive(session)
        requireNotNull(token)
    }

    fun enableStartupDefaults() {
        // Returns early when services are already on, so this path sends no second app_open.
        if (servicesEnabled) return
        prefs.edit().putBoolean("defaultServicesV2", true).apply()
        scope.launch { runCatching { ensure(); event("app_open") } }
    }

    fun acceptPrivacy() {
        prefs.edit().putBoolean("privacyAcceptedV1", true).apply()
        scope.launch { runCatching { ensure(); event("app_open") } }
    }

    fun expired(credential: String?) {
        // Acts only if credential is still current, so a late failure from an older session cannot
        // wipe a newer one. It removes the member key while loggedIn is set and the guest key
        // otherwise.
        if (credential != null && credential == token) {
            prefs.edit().remove(if (state.value.loggedIn) "member" else "guest").commit()
            active = null
            _state.value = AccountState()
        }
    }

    suspend fun refreshLegacyProfile() {
        val owner = ensure()
        // Only signed-in sessions without a username are fetched again.
        if (!state.value.loggedIn || state.value.username != null) return
        val value = api.accountRequest("me", tokenOverride = owner) as JSONObject
        // The request runs outside the lock, so the reply is merged into "user" and saved only if
        // the session did not change meanwhile.
        mutex.withLock { if (token == owner) saveMember(requireNotNull(active).put("user", value)) }
    }

    suspend fun authenticate(
        username: String,
        password: String,
        register: Boolean,
        existingUserId: String? = null,
        shareIdentifiers: Boolean = false,
    ) {
        val owner = ensure()
        mutex.withLock {
            // existingUserId must match the current userId, where null matches a session without
            // an id; otherwise the call fails with AUTH_REQUIRED.
            if (token != owner || state.value.userId != existingUserId) {
                throw ApiFailure("AUTH_REQUIRED", null)
            }
            val body = JSONObject()
                .put("username", username.trim())
                .put("password", password)
                .put("deviceId", deviceId)
            if (startupState.value == true) body.put("linkStartup", true)
            // Identifiers go out when asked for or when startup consent is on.
            if (shareIdentifiers || startupState.value == true) {
                body.put("identifiers", AccountDeviceReport.read(app))
            }
            if (register) body.put("consent", true)
            val value = api.accountRequest(if (register) "auth/register" else "auth/login", body, owner) as JSONObject
            saveMember(value)
        }
    }

    /**
     * Names a legacy account (signed in, no username) with an account name and password; the
     * server answers with the member session. A legacy sync reference, when known, is sent along.
     */
    suspend fun enroll(username: String, password: String, reference: String? = null) {
        val owner = ensure()
        mutex.withLock {
            if (token != owner || !state.value.loggedIn) throw ApiFailure("AUTH_REQUIRED", null)
            val body = JSONObject()
                .put("username", username.trim())
                .put("password", password)
                .put("deviceId", deviceId)
            reference?.let { body.put("reference", it) }
            val value = api.accountRequest("auth/enroll", body, owner) as JSONObject
            saveMember(value)
        }
    }

    suspend fun syncDeviceIdentifiers() {
        val owner = ensure()
        mutex.withLock {
            // Requires a signed-in session that is still the one ensure() returned.
            if (owner != token || !state.value.loggedIn) throw ApiFailure("AUTH_REQUIRED", null)
            api.accountRequest(
                "me/device-identifiers",
                JSONObject().put("deviceId", deviceId)
                    .put("identifiers", AccountDeviceReport.read(app)),
                owner,
            )
        }
    }

    private fun saveMember(value: JSONObject) {
        // The member is committed before setActive, so the stored copy is in place before the
        // in-memory session changes.
        prefs.edit().putString("member", vault.encrypt(value.toString())).commit()
        setActive(value)
    }

    suspend fun logout() {
        // Queued rows carry their own tokens and are drained first. If the logout request throws,
        // the member stays signed in.
        flush()
        api.accountRequest("auth/logout", JSONObject())
        mutex.withLock {
            prefs.edit().remove("member").commit()
            active = null
            _state.value = AccountState()
        }
        // Loads the stored guest, or a new guest, so a usable session follows logout.
        ensure()
    }

    suspend fun cloudHistory(offset: Int = 0): List<History> {
        ensure()
        val value = api.accountRequest("me/history?offset=$offset") as JSONObject
        val rows = value.getJSONArray("items")
        // Each key is read in camelCase with a lowercase fallback, for example "seriesId" and then
        // "seriesid". A value missing under both gives "" or 0.
        fun JSONObject.text(key: String) = optString(key, optString(key.lowercase()))
        fun JSONObject.number(key: String) = optLong(key, optLong(key.lowercase()))
        return List(rows.length()) { rows.getJSONObject(it) }.map {
            val series = it.text("seriesId")
            val episode = it.text("episodeId")
            // The local id takes the form "online:<series>:<episode>".
            History("online:$series:$episode", series, episode, null, it.text("title"),
                it.number("positionMs"), it.number("durationMs"), it.optBoolean("completed"),
                it.text("coverUrl"))
        }
    }

    fun event(action: String, screen: String? = null, seriesId: String? = null, episodeId: String? = null, detail: String? = null, position: Long = 0) {
        if (!servicesEnabled) return
        // Queue each action for the account that generated it.
        val owner = token
        val event = JSONObject().put("eventId", UUID.randomUUID().toString()).put("action", action)
            .put("occurredAt", System.currentTimeMillis()).put("appVersion", "0.8.44")
            .put("positionMs", position.coerceIn(0, 86_400_000))
        screen?.let { event.put("screen", it) }; seriesId?.let { event.put("seriesId", it) }
        episodeId?.let { event.put("episodeId", it) }; detail?.let { event.put("detail", it.take(200)) }
        // The payload is a one-element array, which flush recognises by its leading "[".
        enqueue("activity/events", JSONArray().put(event).toString(), owner)
    }

    fun playback(viewingId: String, sequence: Long, watchMs: Long, position: Long, duration: Long, completed: Boolean, owner: String?, startedAt: Long) {
        // watchMs, positionMs and durationMs share the same 24-hour clamp, and started is always
        // true.
        val body = JSONObject().put("viewingId", viewingId).put("startedAt", startedAt).put("occurredAt", System.currentTimeMillis()).put("sequence", sequence)
            .put("started", true).put("watchMs", watchMs.coerceIn(0, 86_400_000)).put("positionMs", position.coerceIn(0, 86_400_000))
            .put("durationMs", duration.coerceIn(0, 86_400_000)).put("completed", completed).toString()
        enqueue("activity/playback", body, owner)
    }

    private fun enqueue(path: String, payload: String, owner: String?) {
        scope.launch {
            // A null owner drops the report; otherwise the whole row, token included, is encrypted
            // before the insert.
            val token = owner ?: return@launch
            val row = JSONObject().put("path", path).put("payload", payload).put("token", token)
            queue.writableDatabase.insert("outbox", null, ContentValues().apply { put("body", vault.encrypt(row.toString())) })
        }
    }

    suspend fun flush(): Unit = uploadMutex.withLock {
        // At most 100 rows go per call, oldest first. A row is deleted only after it succeeds or
        // is rejected for good, so failed rows keep their order.
        repeat(100) {
            val row = queue.readableDatabase.rawQuery("SELECT id,body FROM outbox ORDER BY id LIMIT 1", null).use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null } ?: return
            try {
                val event = JSONObject(vault.decrypt(row.second))
                val payload = event.getString("payload")
                // Event batches are arrays and playback reports are objects.
                val body = if (payload.startsWith("[")) JSONArray(payload) else JSONObject(payload)
                api.accountRequest(event.getString("path"), body, event.getString("token"))
                queue.writableDatabase.delete("outbox", "id=?", arrayOf(row.first.toString()))
            } catch (error: ApiFailure) {
                // Drop rows the server rejects permanently; stop and retry later otherwise.
                if (error.status !in setOf(400, 401, 403, 410)) return
                queue.writableDatabase.delete("outbox", "id=?", arrayOf(row.first.toString()))
            } catch (error: AEADBadTagException) {
                // A row that no longer decrypts, as after a key change, is dropped so it cannot
                // hold back the rows queued after it.
                queue.writableDatabase.delete("outbox", "id=?", arrayOf(row.first.toString()))
            } catch (error: Exception) {
                // Any other error, such as a network failure or a bad payload, also ends the pass
                // and leaves the row in place for the next flush.
                return
            }
        }
    }
}
