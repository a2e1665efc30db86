/*
 * Keeps decoded posters for https URLs in two weighted memory caches, one for full images and one
 * for thumbnails, backed by a disk cache, and streams each URL's state to readers as frames.
 * observe acquires one shared watch per URL. The watch starts a background load only when no load
 * is running, the retained copy is due for a recheck and no failure backoff is pending; release
 * and finished drop the watch once it has neither readers nor work. A load decodes the disk copy,
 * fetches with the stored validators, and publishes the result into the caches and the watch. The
 * disk generation captured when a load starts lets clear() make older results be discarded.
 */
package com.galtedex.app

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal class PosterCache<T : Any>(
    internal val disk: PosterFileCache,
    private val keyForUrl: (String) -> String,
    internal val decode: (File) -> T?,
    private val thumbnail: (T) -> T,
    weight: (T) -> Long,
    fullBudget: Long,
    previewBudget: Long,
    private val fetch: (String, File, PosterHeaders) -> PosterResponse = { url, file, headers -> fetchPoster(url, file, headers) },
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // SupervisorJob keeps one failed load from cancelling the other loads in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val decoders = PosterSlots(2)
    private val connections = PosterSlots(3)
    private val full = WeightedCache<CachedPoster<T>>(fullBudget) { weight(it.image) }
    private val thumbnails = WeightedCache<T>(previewBudget, weight)
    // Maps a URL to the time before which no new load starts; it is access-ordered and drops the
    // least recently used entry past 1024.
    internal val failures = object : LinkedHashMap<String, Long>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>) = size > 1024
    }
    internal val waiters = mutableMapOf<String, PosterWatch<T>>()

    @Synchronized
    fun peek(url: String): PosterFrame<T> {
        // Non-https URLs are reported as failed and never loaded.
        if (!url.startsWith("https://", true)) return PosterFrame(failed = true)
        val live = waiters[url]?.frames?.value
        // A live frame is used only if it carries an image or a failure; an empty frame, as left
        // by release, falls back to the caches.
        return if (live != null && (live.image != null || live.failed)) live else cachedFrame(url)
    }

    fun observe(url: String): Flow<PosterFrame<T>> = flow {
        if (!url.startsWith("https://", true)) { emit(PosterFrame(failed = true)); return@flow }
        val watch = acquire(url)
        // The finally block releases the watch when the collector completes or is cancelled.
        try { emitAll(watch.frames) } finally { release(url, watch) }
    }

    private fun cachedFrame(url: String): PosterFrame<T> {
        full[url]?.let { return PosterFrame(it.image) }
        val low = thumbnails[url]
        // A thumbnail-only frame is flagged as a preview, and it is failed only while the backoff
        // time lies in the future.
        return PosterFrame(low, (failures[url] ?: 0L) > now(), low != null)
    }

    @Synchronized
    internal fun acquire(url: String): PosterWatch<T> {
        val retained = full[url]
        val waiter = waiters.getOrPut(url) { PosterWatch(cachedFrame(url)) }
        // The first reader of an idle watch refreshes its frame from the caches, because release
        // emptied it.
        if (waiter.readers == 0) waiter.frames.value = cachedFrame(url)
        waiter.readers += 1
        // A missing full image counts as nextCheck 0, so it is always due.
        if (waiter.work == null && (retained?.nextCheck ?: 0L) <= now()) {
            if ((failures[url] ?: 0L) <= now()) {
                start(url, waiter)
            }
        }
        return waiter
    }

    internal fun start(url: String, waiter: PosterWatch<T>) {
        val ticket = disk.generation
        waiter.work = scope.launch {
            // finished receives this job so that a load replaced by clear() cannot reset newer
            // work.
            try { load(url, waiter, ticket) } finally { finished(url, waiter, coroutineContext.job) }
        }
    }

    /**
     * Ends the watch's current load, so a later acquire can load or recheck again, and drops a
     * watch nobody reads any more. start() runs under this lock, so work is set before this runs.
     * A reader that arrived while the load was ending, with a load due again, gets that load now.
     */
    @Synchronized
    private fun finished(url: String, waiter: PosterWatch<T>, job: Job) {
        if (waiter.work !== job) return
        waiter.work = null
        if (waiter.readers == 0) {
            if (waiters[url] === waiter) waiters.remove(url)
        } else if ((full[url]?.nextCheck ?: 0L) <= now() && (failures[url] ?: 0L) <= now()) {
            start(url, waiter)
        }
    }

    @Synchronized
    internal fun release(url: String, waiter: PosterWatch<T>) {
        waiter.readers -= 1
        if (waiter.readers != 0) return
        // The frame is emptied, but a watch with running work stays registered so that finished
        // can remove it later.
        waiter.frames.value = PosterFrame()
        if (waiter.work == null && waiters[url] === waiter) waiters.remove(url)
    }

    @Synchronized
    fun clear(deleteFiles: Boolean) {
        val old = disk.invalidate(deleteFiles)
        full.clear()
        thumbnails.clear()
        failures.clear()
        waiters.entries.removeAll { (url, waiter) ->
            waiter.work?.cancel()
            waiter.work = null
            if (waiter.readers == 0) return@removeAll true
            // Readers with no image or only a preview get a fresh load; readers showing a full
            // image keep it.
            if (waiter.frames.value.image == null || waiter.frames.value.preview) start(url, waiter)
            false
        }
        // The returned old directory is deleted in the background, outside the lock.
        if (old != null) scope.launch { old.deleteRecursively() }
    }

    private suspend fun localPoster(url: String, key: String, watch: PosterWatch<T>, ticket: Long): LocalPoster<T> =
        decoders.run({ watch.readers > 0 }) {
            val stored = disk.read(key, ticket)
            // Reusing the image already held in memory avoids decoding it again.
            var image = synchronized(this@PosterCache) { full[url]?.image }
            if (stored != null) {
                if (image == null) image = decode(stored.file)
                if (image == null) {
                    // An undecodable file is removed and reported as not stored, so the fetch that
                    // follows carries no validators.
                    disk.remove(key, ticket)
                    return@run LocalPoster<T>(null, WeakReference<T>(null))
                }
                publish(url, watch, ticket, image, stored.nextCheck)
            }
            // The weak reference lets the 304 path reuse the image without keeping it in memory.
            LocalPoster(stored, WeakReference<T>(image))
        }

    internal suspend fun load(url: String, watch: PosterWatch<T>, ticket: Long) {
        val key = keyForUrl(url)
        var current: StoredPoster? = null
        try {
            val local = localPoster(url, key, watch, ticket)
            current = local.stored
            val stored = local.stored
            // A stored copy that is still fresh needs no network request.
            if (stored != null && stored.nextCheck > now()) return
            if (stored == null) {
                // Show the stored original poster while the requested one is fetched
                displayPosterOriginal(url)?.let { lower ->
                    decoders.run({ watch.readers > 0 }) {
                        disk.read(keyForUrl(lower), ticket)?.let { source ->
                            decode(source.file)?.let { publish(url, watch, ticket, it, 0L) }
                        }
                    }
                }
            }
            connections.run({ watch.readers > 0 }) {
                val file = disk.stage(ticket)
                try {
                    val headers = stored?.headers ?: PosterHeaders()
                    val response = fetch(url, file, headers)
                    val checkedAt = now()
                    if (!response.unchanged) {
                        // Unlike the other calls, this one passes a condition that is always true.
                        decoders.run({ true }) {
                            val image = decode(file) ?: throw IOException("Unreadable poster")
                            // Next check one week later
                            if (disk.publish(key, ticket, file, response.headers, checkedAt))
                                publish(url, watch, ticket, image, checkedAt + PosterFreshMillis)
                        }
                    } else {
                        // A 304 response without a stored copy is treated as a failure.
                        val reusable = stored ?: throw IOException("Missing poster for 304")
                        // Each validator the response omits keeps its stored value.
                        val next = PosterHeaders(response.headers.etag ?: headers.etag, response.headers.modified ?: headers.modified)
                        disk.checked(key, ticket, next, checkedAt)
                        var image = local.image.get()
                        // The file is decoded again only if the weak image was collected and
                        // someone still reads.
                        if (image == null && watch.readers > 0) image = decoders.run({ watch.readers > 0 }) { decode(reusable.file) }
                        image?.let { publish(url, watch, ticket, it, checkedAt + PosterFreshMillis) }
                    }
                } finally { file.delete() }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Retry sooner when nothing is stored yet
            val next = now() + if (current == null) 30_000L else PosterRetryMillis
            // If postponing on disk fails, the backoff is still recorded in memory below.
            try { disk.postpone(key, ticket, current, next) } catch (ignored: IOException) { }
            synchronized(this) {
                // A load started before clear() changes nothing.
                if (ticket != disk.generation) return
                failures[url] = next
                // The retained image stays, but its next check moves to the retry time, so acquire
                // does not restart the load at once.
                full[url]?.let { full.put(url, CachedPoster(it.image, next)) }
                if (watch.readers > 0) {
                    val previous = watch.frames.value
                    // Only a frame without an image shows the failure.
                    watch.frames.value = previous.copy(failed = previous.image == null)
                }
            }
        }
    }

    internal fun publish(url: String, watch: PosterWatch<T>, ticket: Long, image: T, next: Long) {
        // The thumbnail is built outside the lock and skipped when this same image already has
        // one.
        val reuse = synchronized(this) { full[url]?.image === image && thumbnails[url] != null }
        val thumb = if (reuse) null else thumbnail(image)
        synchronized(this) {
            if (ticket != disk.generation) return
            full.put(url, CachedPoster(image, next))
            thumb?.let { thumbnails.put(url, it) }
            // A success lifts any backoff for the URL.
            failures.remove(url)
            if (watch.readers > 0) watch.frames.value = PosterFrame(image)
        }
    }
}
