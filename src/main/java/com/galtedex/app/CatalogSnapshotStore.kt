/*
 * Stores catalog snapshots as JSON files named by the SHA-256 hex of their key. Writes go through
 * a renamed temp file, and reads return null for anything invalid.
 */
package com.galtedex.app

import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest

internal class CatalogSnapshotStore(private val directory: File) {
    private val gson = Gson()

    private fun file(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, "$digest.json")
    }

    fun read(key: String): CatalogSnapshot? = runCatching {
        val target = file(key)
        // Files over 512,000 bytes are ignored, and any read or parse exception also yields null
        // through runCatching.
        if (!target.isFile || target.length() > 512_000L) return null
        val snapshot = gson.fromJson(target.readText(), CatalogSnapshot::class.java)
        // A stored key that differs is rejected. The cap of four extra featured entries matches
        // what loadHomeCatalog returns after the hero.
        val valid = snapshot.key == key &&
            snapshot.page.items.size <= 50 &&
            (snapshot.page.additionalFeatured?.size ?: 0) < HOME_CAROUSEL_SIZE &&
            (snapshot.page.items + listOfNotNull(snapshot.page.hero) + snapshot.page.additionalFeatured.orEmpty())
                .all { it.id.isNotBlank() && it.title.isNotBlank() }
        snapshot.takeIf { valid }
    }.getOrNull()

    fun write(snapshot: CatalogSnapshot) {
        val payload = gson.toJson(snapshot)
        // Oversized payloads are skipped without error.
        if (payload.toByteArray().size > 512_000) return
        directory.mkdirs()
        val temp = File.createTempFile("catalog-", ".tmp", directory)
        try {
            temp.writeText(payload)
            check(temp.renameTo(file(snapshot.key)))
        } finally {
            temp.delete()
        }
    }

    /** Deletes every stored snapshot. */
    fun clear() {
        // When the directory is missing, listFiles returns null and nothing happens.
        directory.listFiles()?.forEach { it.delete() }
    }
}
