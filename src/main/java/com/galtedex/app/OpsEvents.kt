/*
 * Collects consented, bounded telemetry events in a local SQLite queue and uploads them in
 * batches. record cleans its fields into a JSON body, and a single-threaded writer scope inserts
 * it and trims the table to about the newest 20000 rows. A loop on the IO scope calls flush every
 * 4 seconds; flush drops rows outside the time window and sends batches of 50 through upload,
 * which deletes rows once the server acknowledges them. Crash summaries saved by the
 * uncaught-exception handler and system exit reasons become events at the next start in
 * captureExits, and a main-thread probe reports ANRs. Each path checks the "enabled" preference,
 * and the consent time "since" limits which events are kept.
 */
package com.galtedex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** 官方包按用户知情授权采集有界结构化事件；无输入内容、URL 或行为画像字段，网络失败保留至期限后丢弃。 */
class OpsEvents(
    private val app: Context,
    private val account: AccountManager,
    private val api: YueApi,
) {
    /**
     * Holds the consent flag and its "since" time, the saved crash summary, and the reportedCrash,
     * exitCursor and liveAnr markers used for de-duplication.
     */
    private val prefs = app.getSharedPreferences("ops_privacy_v1", Context.MODE_PRIVATE)
    /**
     * A single thread runs every queued database write and cursor update in launch order, so a
     * consent-withdrawal delete cannot interleave with an insert.
     */
    private val writer = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    private val uploader = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keeps flush calls from overlapping, so the same rows are never sent twice at once.
     */
    private val sending = Mutex()
    /**
     * seq sets the upload and trim order; the UNIQUE id with CONFLICT_IGNORE makes re-recording a
     * known id a no-op.
     */
    private val queue = object : SQLiteOpenHelper(app, "ops_events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, ts INTEGER NOT NULL, body TEXT NOT NULL)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    init {
        Ops.active = this
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Uses commit rather than apply because the process is about to die, and always passes the
        // error on to the previous handler. A summary looks like "IllegalStateException · a.B.c →
        // d.E.f" and is cut to 180 characters.
        if (previous != null) Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                if (enabled) prefs.edit()
                    .putString("crashSummary", (error::class.java.simpleName + " · " + error.stackTrace.take(3).joinToString(" → ") { "${it.className}.${it.methodName}" }).take(180))
                    .putString("crashVersion", "0.8.44")
                    .putLong("crashWhen", System.currentTimeMillis())
                    .commit()
            } finally { previous.uncaughtException(thread, error) }
        }
        if (enabled) writer.launch { runCatching { captureExits() } }
        uploader.launch { detectConfirmedAnrs() }
        uploader.launch {
            // Errors from flush are swallowed, so the rows stay queued and the next tick retries.
            while (isActive) {
                if (enabled) runCatching { flush() }
                delay(4_000)
            }
        }
    }

    val enabled get() = prefs.getBoolean("enabled", false)

    /** 记录用户授权；撤回时清除崩溃摘要与待上传事件。 */
    fun consent(allow: Boolean) {
        // A repeated call changes nothing, so "since" is not moved.
        if (enabled == allow) return
        // Events whose ts is earlier than this new "since" are dropped in record's writer block.
        prefs.edit().putBoolean("enabled", allow).putLong("since", System.currentTimeMillis()).apply()
        if (!allow) {
            prefs.edit().remove("crashSummary").remove("crashWhen").remove("crashVersion").apply()
            // The delete is queued behind any inserts already launched; inserts queued later see
            // enabled as false and stop.
            writer.launch { queue.writableDatabase.delete("events", null, null) }
        } else {
            OpsLifecycle.consentGranted()
        }
    }

    /** 写入事件快照；授权时刻之前的事件不会进入数据库，撤回授权后不再写入。 */
    fun record(type: String, view: String?, series: String?, episode: String?, category: String?, source: String?, slot: String?, value: Long?, label: String?, ts: Long, id: String, version: String = "0.8.44") {
        if (!enabled) return
        val state = account.state.value
        // Falls back to the stored member flag while account state is not ready.
        val loggedIn = if (state.ready) state.loggedIn else account.hasStoredMember
        val payload = JSONObject().put("id", id).put("type", type).put("ts", ts).put("version", version)
            .put("osVersion", Build.VERSION.RELEASE).put("model", Build.MODEL.take(64))
            .put("channel", "official").put("loggedIn", loggedIn).put("member", false)
        listOf("view" to view, "series" to series, "episode" to episode, "category" to category, "source" to source, "slot" to slot, "label" to label).forEach { (key, raw) ->
            if (!raw.isNullOrBlank()) {
                // Control characters are removed and the result trimmed. A value containing "://"
                // or starting with '/' is dropped whole, so " /home " is not stored. Labels keep
                // 180 characters, other fields 100.
                val safe = buildString { raw.forEach { if (!it.isISOControl()) append(it) } }.trim()
                if (safe.isNotEmpty() && !safe.contains("://") && !safe.startsWith('/')) payload.put(key, safe.take(if (key == "label") 180 else 100))
            }
        }
        // Negative values are stored as 0.
        if (value != null) payload.put("value", value.coerceAtLeast(0))
        writer.launch {
            // Checks consent again, since it may be withdrawn between the call and this write.
            if (!enabled || ts < prefs.getLong("since", 0)) return@launch
            runCatching {
                payload.put("device", account.deviceId)
                queue.writableDatabase.insertWithOnConflict("events", null, ContentValues().apply {
                    put("id", id); put("ts", ts); put("body", payload.toString())
                }, SQLiteDatabase.CONFLICT_IGNORE)
                // Keeps rows within 20000 of the highest seq: with a max of 25000, rows below 5000
                // are deleted. A smaller table deletes nothing.
                queue.writableDatabase.execSQL("DELETE FROM events WHERE seq < (SELECT MAX(seq)-20000 FROM events)")
            }
        }
    }

    /** 分批上传队列；先丢弃超过 180 天或时间戳超前 5 分钟以上的事件。 */
    private suspend fun flush() {
        sending.withLock {
            // At most 20 rounds of 50 rows, so one call sends up to 1000 events.
            repeat(20) {
                if (!enabled) return
                val now = System.currentTimeMillis()
                // 180 days is 15,552,000,000 ms.
                val earliest = now - 180L * 24 * 60 * 60 * 1000
                val latest = now + 5L * 60 * 1000
                queue.writableDatabase.delete("events", "ts<? OR ts>?", arrayOf(earliest.toString(), latest.toString()))
                val rows = ArrayList<Pair<Long, JSONObject>>()
                queue.readableDatabase.rawQuery("SELECT seq,body FROM events ORDER BY seq LIMIT 50", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val seq = cursor.getLong(0)
                        val event = runCatching { JSONObject(cursor.getString(1)) }.getOrNull()
                        // A row whose body does not parse is deleted so it cannot block the head
                        // of the queue.
                        if (event != null) rows.add(seq to event) else queue.writableDatabase.delete("events", "seq=?", arrayOf(seq.toString()))
                    }
                }
                if (rows.isEmpty()) return
                val token = account.ensure()
                upload(rows, token)
            }
        }
    }

    private suspend fun upload(rows: List<Pair<Long, JSONObject>>, token: String) {
        if (!enabled) return
        val events = JSONArray().apply { rows.forEach { put(it.second) } }
        try {
            val result = api.accountRequest("ops/events", JSONObject().put("events", events), token)
            // If the accepted count does not match, the rows are kept and the exception ends this
            // flush.
            if (result.optInt("accepted", -1) != rows.size) throw IllegalStateException("Incomplete ops acknowledgement")
        } catch (error: ApiFailure) {
            // Other failures propagate and leave the rows queued for retry.
            if (error.status !in setOf(400, 413, 422)) throw error
            // A rejected batch is halved recursively (50 → 25 + 25 …), and each half deletes its
            // own rows. A single rejected row falls through to the delete below and is discarded.
            if (rows.size > 1) { val mid = rows.size / 2; upload(rows.take(mid), token); upload(rows.drop(mid), token); return }
        }
        val seqs = rows.map { it.first.toString() }
        queue.writableDatabase.delete("events", "seq IN (${seqs.joinToString(",") { "?" }})", seqs.toTypedArray())
    }

    /** 前台时检测主线程是否在 6 秒内未响应，并经系统确认后上报一次 ANR。 */
    private suspend fun detectConfirmedAnrs() {
        val manager = app.getSystemService(ActivityManager::class.java)
        val main = Handler(Looper.getMainLooper())
        var reported = false
        while (currentCoroutineContext().isActive) {
            delay(6_000)
            if (!enabled || !OpsLifecycle.foreground) continue
            // "first" records whether this stall was already reported, so an ongoing stall is
            // reported once; the flag resets when the main thread runs the posted task within 6
            // seconds.
            val first = reported; val tick = AtomicBoolean(false)
            main.post { tick.set(true) }; delay(6_000)
            if (tick.get()) { reported = false; continue }
            // The event is sent only when the system also lists this process as NOT_RESPONDING.
            if (!first && enabled && OpsLifecycle.foreground && runCatching {
                    manager?.processesInErrorState.orEmpty().any { it.pid == Process.myPid() && it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING }
                }.getOrDefault(false)
            ) {
                val stack = main.looper.thread.stackTrace.take(3).joinToString(" → ") { "${it.className}.${it.methodName}" }
                Ops.emit("anr", null, null, null, null, null, null, null, stack)
                // Lets captureExits skip the system ANR exit that falls within 2 minutes of this
                // time.
                prefs.edit().putLong("liveAnr", System.currentTimeMillis()).apply()
                reported = true
            }
        }
    }

    private fun captureExits() {
        if (!enabled) return
        // Without recorded consent, "since" defaults to Long.MAX_VALUE, so no crash qualifies;
        // reportedCrash stops the same crash from being recorded twice.
        val since = prefs.getLong("since", Long.MAX_VALUE); val crashAt = prefs.getLong("crashWhen", 0)
        if (crashAt >= since && crashAt > prefs.getLong("reportedCrash", 0)) {
            // The id is derived from the crash time, so any repeat insert is ignored by the UNIQUE
            // id.
            record("crash", null, null, null, null, null, null, null, prefs.getString("crashSummary", "uncaught exception"), crashAt, UUID.nameUUIDFromBytes("fatal:$crashAt".toByteArray()).toString(), prefs.getString("crashVersion", "0.8.44") ?: "0.8.44")
            writer.launch { prefs.edit().putLong("reportedCrash", crashAt).apply() }
        }
        // Historical exit reasons need Android 11 (R) or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val manager = app.getSystemService(ActivityManager::class.java)
        // Only exits newer than both the consent time and the last processed exit are read, from
        // the 32 most recent.
        val cursor = maxOf(since, prefs.getLong("exitCursor", 0))
        val exits = manager?.getHistoricalProcessExitReasons(app.packageName, 0, 32).orEmpty()
            .filter { it.processName == app.packageName && it.timestamp > cursor }.sortedBy { it.timestamp }
        for (exit in exits) {
            val type = when (exit.reason) {
                ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash"
                ApplicationExitInfo.REASON_ANR -> "anr"
                else -> continue
            }
            // 已由实时检测或未捕获异常处理器记录过的退出不再重复上报
            if (exit.reason == ApplicationExitInfo.REASON_ANR && abs(exit.timestamp - prefs.getLong("liveAnr", 0)) < 120_000 || exit.reason == ApplicationExitInfo.REASON_CRASH && abs(exit.timestamp - crashAt) < 30_000) continue
            val stack = if (type == "anr") runCatching {
                // Reads up to 500 trace lines, skips to the "main" thread section, and keeps the
                // first three "at" frame names from its next 50 lines.
                exit.traceInputStream?.bufferedReader()?.useLines { lines ->
                    lines.take(500).dropWhile { !it.startsWith("\"main\"") }.take(50)
                        .mapNotNull { Regex("^\\s*at ([A-Za-z0-9_.$]+)\\(").find(it)?.groupValues?.get(1) }
                        .take(3).joinToString(" → ")
                }
            }.getOrNull() else null
            // A blank or missing stack falls back to a fixed description chosen by exit reason.
            val detail = stack?.ifBlank { null } ?: when (exit.reason) { ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"; ApplicationExitInfo.REASON_ANR -> "system ANR"; else -> "uncaught exception" }
            // The id comes from the exit's timestamp and pid, so a rescanned exit is not inserted
            // again.
            record(type, null, null, null, null, null, null, null, detail, exit.timestamp, UUID.nameUUIDFromBytes("exit:${exit.timestamp}:${exit.pid}".toByteArray()).toString())
        }
        // The cursor moves to the newest exit read, including skipped ones, so they are not
        // scanned again.
        exits.lastOrNull()?.timestamp?.let { writer.launch { prefs.edit().putLong("exitCursor", it).apply() } }
    }
}
