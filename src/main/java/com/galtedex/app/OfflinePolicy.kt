/*
 * Shared offline rules: hashed ids and cache keys, progress fractions, size labels and a
 * free-space threshold.
 */
package com.galtedex.app

import java.security.MessageDigest
import java.util.Locale

object OfflinePolicy {
    const val MIN_FREE_BYTES = 64L * 1024L * 1024L
    const val PREPARING = -1
    const val PREPARE_FAILED = -2
    const val USER_PAUSED = 1
    const val SYSTEM_PAUSED = 2

    fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Length-prefixing keeps different splits of the same text from colliding.
    fun id(series: String, episode: String, quality: String): String {
        // Example: ("ab","c","hd") gives "2:ab1:c2:hd" while ("a","bc","hd") gives "1:a2:bc2:hd".
        val raw = listOf(series, episode, quality)
            .joinToString("") { "${it.length}:$it" }
        return hash(raw)
    }

    fun cacheKey(id: String, uri: String): String = "$id:${hash(uri)}"

    /**
     * Non-finite or negative input gives null; otherwise 150 becomes 1.0 and 42.5 becomes 0.425.
     */
    fun progress(percent: Float): Float? = percent.takeIf { it.isFinite() && it >= 0f }
        ?.coerceIn(0f, 100f)?.div(100f)

    fun bytes(value: Long): String = when {
        value >= 1_073_741_824L -> String.format(Locale.ROOT, "%.2f GB", value / 1_073_741_824.0)
        value >= 1_048_576L -> String.format(Locale.ROOT, "%.1f MB", value / 1_048_576.0)
        else -> "${value.coerceAtLeast(0L) / 1024L} KB"
    }

    fun hasSpace(bytes: Long): Boolean = bytes >= MIN_FREE_BYTES
}
