package com.galtedex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

// Caches catalog pages in a small in-memory LRU map, optionally backed by a snapshot store.
// Each entry is replaced as a whole value under the lock.
internal class CatalogPageCache(
    private val store: CatalogSnapshotStore? = null,
    private val clock: () -> Long = System::currentTimeMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val loader: suspend (String) -> CatalogPage
) {
    private val lock = Any()

    /**
     * Access order is on, so peek and restore reads count as use, and the least recently used
     * entry is dropped once more than 8 are held.
     */
    private val memory = object : LinkedHashMap<String, CatalogSnapshot>(MAX_ENTRIES, 0.75f, true) {

        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CatalogSnapshot>?) =

            size > MAX_ENTRIES

    }

    private val pending = LinkedHashMap<String, Deferred<CatalogPage>>()

    private fun usable(value: CatalogSnapshot, age: Long): Boolean {

        val actual = clock() - value.savedAt

        // Ages are inclusive, and a negative age (clock moved back) is rejected; savedAt 1000 at
        // clock 61000 is still fresh for 60000.
        return actual in 0..age

    }

    fun peek(key: String): CatalogPage? = synchronized(lock) {

        memory[key]?.takeIf { usable(it, 1_800_000L) }?.page

    }

    suspend fun restore(key: String): CatalogPage? = withContext(Dispatchers.IO) {

        peek(key)?.let { return@withContext it }

        val loaded = store?.read(key)?.takeIf { usable(it, 1_800_000L) } ?: return@withContext null

        synchronized(lock) {

            // The store read ran outside the lock, so an entry cached in the meantime takes
            // precedence over it.
            val current = memory[key]?.takeIf { usable(it, 1_800_000L) }

            if (current != null) current.page ?: loaded.page.also { memory[key] = loaded }

            else {

                memory[key] = loaded

                loaded.page

            }

        }

    }

    suspend fun refresh(key: String, force: Boolean = false): CatalogPage {

        val shared = synchronized(lock) {

            // This return leaves refresh entirely, so no load is started for pages under one
            // minute old.
            if (!force) memory[key]?.takeIf { usable(it, 60_000L) }?.page?.let { return it }

            // Concurrent callers, forced or not, share one in-flight load, and a loader failure
            // reaches every awaiting caller.
            pending[key] ?: scope.async(start = CoroutineStart.LAZY) {

                val page = loader(key)

                val snapshot = CatalogSnapshot(key, clock(), page)

                synchronized(lock) { memory[key] = snapshot }

                // Store write failures are ignored; the loaded page is still returned.

                runCatching { store?.write(snapshot) }

                page

            }.also {

                pending[key] = it

                it.invokeOnCompletion { synchronized(lock) {

                    // The identity check keeps a finished job from removing a newer job's entry.
                    if (pending[key] === it) pending.remove(key)

                } }

                // Start the lazy job only after its completion handler is registered.

                it.start()

            }

        }

        return shared.await()

    }

    fun append(key: String, expectedCursor: String, page: Page) = synchronized(lock) {

        val current = memory[key] ?: return@synchronized

        if (current.page.nextCursor != expectedCursor) return@synchronized

        // Merge and dedupe by id first; if the result exceeds the cap, the existing
        // snapshot is kept unchanged.
        val merged = (current.page.items + page.items).distinctBy { it.id }

        // Items matching the hero or this fixed id are dropped.
        val additions = merged.filter { it.id != current.page.hero?.id && it.id != "ser_121b40523c845bf6f9844c0b" }

        if (additions.size > 300) return@synchronized

        // Items and cursor are replaced together, so a later append with a stale cursor is ignored.
        memory[key] = current.copy(page = current.page.copy(items = additions, nextCursor = page.nextCursor))

    }

    /** Drops every cached page, in memory and on disk (settings' clear caches). */
    fun clear() {
        synchronized(lock) { memory.clear() }
        store?.clear()
    }

    fun close() = scope.cancel()

    private companion object {

        const val MAX_ENTRIES = 8

    }

}
