/*
 * Keeps the app's local data in one SQLite database: imported local media, playback history,
 * favorites, and the ten most recent searches. Writes run on the caller's thread, except in
 * persistFavorite, which queues its work on a shared single-thread executor and posts the result
 * to the main thread. History rows for local files use the key "local:" plus the uri. That key is
 * how localVideos joins in playback progress and how removeLocal deletes it. Every favorite toggle
 * increments the shared favoriteChanges counter, and several mutating methods report through
 * onOperation before they write.
 */
package com.galtedex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Version 4 must match the highest step in onUpgrade. onCreate builds the full version-4 schema
 * directly, so fresh installs never run the upgrade steps.
 */
class LocalStore(context: Context) : SQLiteOpenHelper(context, "galtedex.db", null, 4) {
    /**
     * Called with an operation name and, for favorite changes, the series id. addLocal,
     * removeLocal, removeHistory, clearHistory, toggleFavorite and the two search removals invoke
     * it before their write. saveProgress, rememberSearch and the poster updates do not.
     */
    var onOperation: ((String, String?) -> Unit)? = null

    // Applies the wanted favorite state on a single background thread and reports the outcome on the main thread.
    fun persistFavorite(id: String, title: String, coverUrl: String, selected: Boolean, category: String? = null, complete: (Throwable?) -> Unit) {
        // favoriteWrites has a single thread, so queued requests run in the order they were
        // submitted and the last call's selected value wins.
        favoriteWrites.execute {
            // Comparing the current state with selected makes the call idempotent: selected=true
            // on an existing favorite does nothing and reports null. The lock on this is the same
            // monitor that @Synchronized toggleFavorite takes, so no other toggle on this instance
            // can run between the check and the toggle. Any exception becomes the error passed to
            // complete.
            val error = runCatching { synchronized(this) { if (isFavorite(id) != selected) toggleFavorite(id, title, coverUrl, category) } }.exceptionOrNull()
            Handler(Looper.getMainLooper()).post { complete(error) }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE local_media(uri TEXT PRIMARY KEY, name TEXT NOT NULL, mime TEXT, added_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE history(media_key TEXT PRIMARY KEY, series_id TEXT, episode_id TEXT, local_uri TEXT, title TEXT NOT NULL, position_ms INTEGER NOT NULL, duration_ms INTEGER NOT NULL, completed INTEGER NOT NULL, watched_at INTEGER NOT NULL, cover_url TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE favorite(series_id TEXT PRIMARY KEY, title TEXT NOT NULL, created_at INTEGER NOT NULL, cover_url TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE search_history(query TEXT PRIMARY KEY, searched_at INTEGER NOT NULL, cover_url TEXT NOT NULL DEFAULT '')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step runs for every older version, so an upgrade from version 1 applies all three
        // column additions in order.
        if (oldVersion < 2) db.execSQL("ALTER TABLE history ADD COLUMN cover_url TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 3) db.execSQL("ALTER TABLE favorite ADD COLUMN cover_url TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 4) db.execSQL("ALTER TABLE search_history ADD COLUMN cover_url TEXT NOT NULL DEFAULT ''")
    }

    fun addLocal(uri: String, name: String, mime: String?) {
        onOperation?.invoke("local_import", null)
        writableDatabase.insertWithOnConflict("local_media", null, ContentValues().apply { put("uri", uri); put("name", name); put("mime", mime); put("added_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun localVideos(): List<LocalVideo> {
        val items = mutableListOf<LocalVideo>()
        // Local entries with no history row get 0 for position and duration through COALESCE. The
        // newest imports come first.
        readableDatabase.rawQuery("SELECT l.uri,l.name,l.mime,COALESCE(h.position_ms,0),COALESCE(h.duration_ms,0) FROM local_media l LEFT JOIN history h ON h.media_key='local:'||l.uri ORDER BY l.added_at DESC", null).use {
            while (it.moveToNext()) items += LocalVideo(it.getString(0), it.getString(1), it.getString(2), it.getLong(3), it.getLong(4))
        }
        return items
    }

    fun removeLocal(uri: String) {
        onOperation?.invoke("local_remove", null)
        // Both deletes commit together or not at all, because endTransaction rolls back if
        // setTransactionSuccessful was not reached.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("local_media", "uri=?", arrayOf(uri))
            writableDatabase.delete("history", "media_key=?", arrayOf("local:$uri"))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun saveProgress(mediaKey: String, seriesId: String?, episodeId: String?, localUri: String?, title: String, position: Long, duration: Long, completed: Boolean, coverUrl: String = "") {
        // REPLACE rewrites the whole row, so a call that omits coverUrl stores '' over any earlier
        // cover.
        writableDatabase.insertWithOnConflict("history", null, ContentValues().apply {
            put("media_key", mediaKey); put("series_id", seriesId); put("episode_id", episodeId); put("local_uri", localUri)
            put("title", title); put("position_ms", position); put("duration_ms", duration)
            put("completed", if (completed) 1 else 0); put("watched_at", System.currentTimeMillis()); put("cover_url", coverUrl)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun histories(): List<History> {
        val items = mutableListOf<History>()
        readableDatabase.rawQuery("SELECT media_key,series_id,episode_id,local_uri,title,position_ms,duration_ms,completed,cover_url,watched_at FROM history ORDER BY watched_at DESC", null).use {
            // Each poster is resolved through savedPosterUrl from the series id and the stored
            // cover. The completed flag is stored as 0 or 1 and read back as a Boolean.
            while (it.moveToNext()) items += History(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getLong(5), it.getLong(6), it.getInt(7) != 0, savedPosterUrl(it.getString(1), it.getString(8)), it.getLong(9))
        }
        return items
    }

    fun removeHistory(key: String) {
        onOperation?.invoke("history_remove", null)
        writableDatabase.delete("history", "media_key=?", arrayOf(key))
    }

    fun clearHistory() {
        onOperation?.invoke("history_clear", null)
        writableDatabase.delete("history", null, null)
    }

    /**
     * Returns the new state: false after a removal, true after a successful insert, and false if
     * the insert returns -1. favoriteChanges is bumped on every path, including a failed insert.
     */
    @Synchronized fun toggleFavorite(id: String, title: String, coverUrl: String = "", category: String? = null): Boolean {
        if (isFavorite(id)) {
            onOperation?.invoke("favorite_remove", id)
            writableDatabase.delete("favorite", "series_id=?", arrayOf(id))
            favoriteChanges.update { it + 1 }
            return false
        }
        val inserted = writableDatabase.insertWithOnConflict("favorite", null, ContentValues().apply { put("series_id", id); put("title", title); put("cover_url", coverUrl); put("created_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
        if (inserted >= 0) {
            onOperation?.invoke("favorite_add", id)
            Ops.emit("favorite", null, id, category = category)
            // Example: category "anime" emits both "favorite" and "follow", while category null
            // emits only "favorite".
            if (category in setOf("tv", "anime", "variety")) Ops.emit("follow", null, id, category = category)
        }
        favoriteChanges.update { it + 1 }
        return inserted >= 0
    }

    /**
     * True when at least one favorite row has this series id.
     */
    fun isFavorite(id: String) = readableDatabase.rawQuery("SELECT 1 FROM favorite WHERE series_id=?", arrayOf(id)).use { it.moveToFirst() }

    fun favorites(): List<Favorite> {
        val items = mutableListOf<Favorite>()
        readableDatabase.rawQuery("SELECT series_id,title,cover_url FROM favorite ORDER BY created_at DESC", null).use {
            while (it.moveToNext()) items += Favorite(it.getString(0), it.getString(1), savedPosterUrl(it.getString(0), it.getString(2)))
        }
        return items
    }

    fun updatePoster(id: String, cover: String) {
        // Blank covers are ignored, so a missing poster never overwrites a stored one. A non-blank
        // cover is written to both the favorite and the history rows of the series.
        if (cover.isBlank()) return
        val values = ContentValues().apply { put("cover_url", cover) }
        writableDatabase.update("favorite", values, "series_id=?", arrayOf(id))
        writableDatabase.update("history", values, "series_id=?", arrayOf(id))
    }

    fun rememberSearch(query: String) {
        // REPLACE resets cover_url to its '' default when a query is repeated, because no cover is
        // put here.
        writableDatabase.insertWithOnConflict("search_history", null, ContentValues().apply { put("query", query); put("searched_at", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE)
        // Keeps only the ten newest queries by searched_at, so inserting an eleventh distinct
        // query deletes the oldest.
        writableDatabase.execSQL("DELETE FROM search_history WHERE query NOT IN (SELECT query FROM search_history ORDER BY searched_at DESC LIMIT 10)")
    }

    /**
     * Returns "" when the query is not stored.
     */
    fun searchCover(query: String): String = readableDatabase.rawQuery("SELECT cover_url FROM search_history WHERE query=?", arrayOf(query)).use { if (it.moveToFirst()) it.getString(0) else "" }

    fun updateSearchCover(query: String, cover: String) {
        if (cover.isNotBlank()) writableDatabase.update("search_history", ContentValues().apply { put("cover_url", cover) }, "query=?", arrayOf(query))
    }

    fun searches(): List<String> {
        val items = mutableListOf<String>()
        readableDatabase.rawQuery("SELECT query FROM search_history ORDER BY searched_at DESC LIMIT 10", null).use { while (it.moveToNext()) items += it.getString(0) }
        return items
    }

    fun removeSearch(query: String) {
        onOperation?.invoke("search_remove", null)
        writableDatabase.delete("search_history", "query=?", arrayOf(query))
    }

    fun clearSearches() {
        onOperation?.invoke("search_clear", null)
        writableDatabase.delete("search_history", null, null)
    }

    companion object {
        /**
         * Shared by all instances, so favorite writes from any LocalStore run one after another on
         * a single thread.
         */
        private val favoriteWrites = Executors.newSingleThreadExecutor()
        /**
         * A counter that only grows. Collectors can treat each new value as a signal that
         * favorites changed and reload.
         */
        val favoriteChanges = MutableStateFlow(0L)
    }

}
