/*
 * Keeps downloaded posters on disk under SHA-256 file names. Each poster has a properties sidecar
 * holding its validators and check times, and a size-bounded index evicts the least recently used
 * posters. A caller takes the current generation as a ticket, stages a temp file, has fetchPoster
 * fill it, then publishes it. Every public method compares the ticket with generation, so work
 * begun before invalidate is ignored. The index is built lazily from the folder on first use, and
 * prune keeps both the byte total and the entry count within limits.
 */
package com.galtedex.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

internal class PosterFileCache(private val folder: File, private val budget: Long) {
    /**
     * Access-ordered, so iteration starts at the least recently used key; the values are the
     * accounted sizes summed in bytes.
     */
    private val entries = LinkedHashMap<String, Long>(256, 0.75f, true)
    /**
     * Matches the 64 lowercase hex characters that posterFileKey produces, so only payload files
     * enter the index.
     */
    private val payloadName = Regex("[0-9a-f]{64}")
    private var bytes = 0L
    private var indexed = false
    /**
     * Callers read this outside the lock to get a ticket; invalidate increments it.
     */
    @Volatile
    var generation = 0L
        private set

    private fun metadata(key: String) = File(folder, "$key.meta")

    private fun index() {
        if (indexed) return
        val files = folder.listFiles().orEmpty()
        // Sorting by modification time places the oldest files first, so after a rebuild they are
        // evicted first; then leftover .tmp files and .meta files without an indexed payload are
        // deleted.
        files.filter { it.name.matches(payloadName) }.sortedBy { it.lastModified() }
            .forEach { record(it.name, it.length()) }
        files.forEach {
            val owner = when {
                it.name.endsWith(".tmp") -> null
                it.name.endsWith(".meta") -> it.name.removeSuffix(".meta")
                else -> return@forEach
            }
            if (owner == null || owner !in entries) it.delete()
        }
        indexed = true
        prune()
    }

    private fun record(key: String, size: Long) {
        val entrySize = size + 4_096L
        // Each entry is charged its length plus 4,096; put returns any earlier charge, so
        // re-recording adds only the difference (10,000 gives 14,096, then 20,000 adds 10,000
        // more).
        bytes += entrySize - (entries.put(key, entrySize) ?: 0L)
    }

    private fun prune() {
        val iterator = entries.iterator()
        while ((bytes > budget || entries.size > 8_192) && iterator.hasNext()) {
            val (key, size) = iterator.next()
            // An entry leaves the map only if its file is gone or was deleted; an undeletable file
            // stays counted and the loop moves on to newer entries.
            if (File(folder, key).let { !it.exists() || it.delete() }) {
                metadata(key).delete()
                iterator.remove()
                bytes -= size
            }
        }
    }

    @Synchronized fun read(key: String, ticket: Long): StoredPoster? {
        if (ticket != generation) return null
        index()
        val file = File(folder, key)
        if (!file.isFile) return null
        // Empty or oversized payloads are removed rather than returned.
        if (file.length() !in 1L..MaxPosterBytes) { remove(key, ticket); return null }
        // The lookup also marks the key as recently used in the access-ordered map; a payload
        // missing from the index is recorded here.
        if (entries[key] == null) record(key, file.length())
        val properties = Properties()
        val info = metadata(key)
        // Metadata larger than 8,192 bytes, or metadata that fails to parse, is ignored, so
        // defaults apply.
        if (info.isFile && info.length() <= 8_192L) {
            try {
                info.inputStream().buffered().use(properties::load)
            } catch (e: Exception) {
                properties.clear()
            }
        }
        // Without metadata the file's modification time stands in for the last check.
        val checked = properties.getProperty("checked")?.toLongOrNull() ?: file.lastModified()
        val retry = properties.getProperty("retry")?.toLongOrNull() ?: 0L
        // Review a week after the last check, or at the retry time if that is later.
        return StoredPoster(
            file,
            PosterHeaders(properties.getProperty("etag"), properties.getProperty("modified")),
            maxOf(checked + PosterFreshMillis, retry)
        )
    }

    @Synchronized @Throws(IOException::class)
    fun stage(ticket: Long): File {
        if (ticket != generation) throw IOException("Poster cache cleared")
        index()
        folder.mkdirs()
        // Temp files live in the same folder as their target, so publish's atomic move stays
        // within one directory; any left behind are deleted on the next index.
        return File.createTempFile("poster-", ".tmp", folder)
    }

    @Synchronized @Throws(IOException::class)
    fun publish(key: String, ticket: Long, staged: File, headers: PosterHeaders, now: Long): Boolean {
        if (ticket != generation) return false
        val target = File(folder, key)
        // Old validators are dropped first, so if writing new metadata fails, read falls back to
        // the file's modification time instead of pairing the new payload with stale headers.
        metadata(key).delete()
        Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        record(key, target.length())
        // A metadata write failure leaves the poster published, just without validators.
        try {
            writeMetadata(key, headers, now, retry = 0L)
        } catch (e: IOException) {
        }
        prune()
        return true
    }

    /**
     * Records a successful check with fresh headers, restarting the freshness window, but only
     * while the payload still exists.
     */
    fun checked(key: String, ticket: Long, headers: PosterHeaders, now: Long) = synchronized(this) {
        if (ticket != generation || !File(folder, key).isFile) return@synchronized
        writeMetadata(key, headers, now, retry = 0L)
    }

    fun postpone(key: String, ticket: Long, prior: StoredPoster?, until: Long) = synchronized(this) {
        if (ticket != generation || prior == null || !prior.file.isFile) return@synchronized
        // Keeps the earlier validators and records only the retry time.
        writeMetadata(key, prior.headers, checked = 0L, retry = until)
    }

    private fun writeMetadata(key: String, headers: PosterHeaders, checked: Long, retry: Long) {
        val properties = Properties().apply {
            setProperty("checked", checked.toString())
            setProperty("retry", retry.toString())
            // Overlong validators are left out rather than stored.
            headers.etag?.takeIf { it.length <= 512 }?.let { setProperty("etag", it) }
            headers.modified?.takeIf { it.length <= 128 }?.let { setProperty("modified", it) }
        }
        // Writing to a temp file and moving it into place means read never sees a partly written
        // sidecar.
        val temporary = File.createTempFile("poster-meta-", ".tmp", folder)
        try {
            temporary.outputStream().use { properties.store(it, null) }
            Files.move(temporary.toPath(), metadata(key).toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    @Synchronized fun remove(key: String, ticket: Long) {
        if (ticket != generation) return
        File(folder, key).delete()
        metadata(key).delete()
        bytes -= entries.remove(key) ?: 0L
    }

    /**
     * Always advances the generation; with deleteFiles it also resets the index and renames the
     * folder to a unique sibling for the caller to dispose of, or deletes it in place and returns
     * null if the rename fails.
     */
    @Synchronized fun invalidate(deleteFiles: Boolean): File? {
        generation += 1L
        if (!deleteFiles) return null
        entries.clear(); bytes = 0L; indexed = false
        if (!folder.exists()) return null
        val moved = File(folder.parentFile, "old-posters-${UUID.randomUUID()}")
        return moved.takeIf { folder.renameTo(it) } ?: run { folder.deleteRecursively(); null }
    }
}

const val PosterFreshMillis = 604_800_000L
const val PosterRetryMillis = 900_000L
const val MaxPosterBytes = 10_000_000L

/**
 * Hex of the SHA-256 of the URL's UTF-8 bytes, always 64 lowercase characters.
 */
internal fun posterFileKey(url: String): String =
    MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") {
        "%02x".format(it)
    }

internal fun fetchPoster(url: String, target: File, previous: PosterHeaders): PosterResponse {
    val connection = URL(url).run {
        // Non-HTTPS URLs throw IllegalArgumentException before any connection opens.
        require(protocol == "https")
        openConnection() as HttpURLConnection
    }
    connection.apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        useCaches = false
        previous.etag?.let { setRequestProperty("If-None-Match", it) }
        previous.modified?.let { setRequestProperty("If-Modified-Since", it) }
    }
    return try {
        val status = connection.responseCode
        // responseCode follows redirects, so the final URL's protocol is checked after the
        // request.
        if (connection.url.protocol != "https") throw IOException("Unexpected poster redirect")
        val headers = PosterHeaders(connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"))
        when {
            // Not modified: the caller keeps its existing file, and these headers come with the
            // result.
            status == HttpURLConnection.HTTP_NOT_MODIFIED -> PosterResponse(true, headers)
            // An unknown length reads as -1 and passes this check; the copy loop below enforces
            // the limit.
            status == HttpURLConnection.HTTP_OK && connection.contentLengthLong <= MaxPosterBytes -> {
                var readBytes = 0L
                connection.inputStream.use { input ->
                    target.outputStream().buffered().use { output ->
                        // Count while copying so bodies without a Content-Length are still bounded.
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            readBytes += read
                            if (readBytes > MaxPosterBytes) throw IOException("Poster too large")
                            output.write(buffer, 0, read)
                        }
                        // An empty body, or one that differs from a declared length, is rejected;
                        // the partial target file is left for the caller.
                        if (readBytes == 0L || connection.contentLengthLong > 0 && readBytes != connection.contentLengthLong) {
                            throw IOException("Incomplete poster")
                        }
                    }
                }
                PosterResponse(false, headers)
            }
            else -> throw IOException("Invalid poster response")
        }
    } finally {
        connection.disconnect()
    }
}
