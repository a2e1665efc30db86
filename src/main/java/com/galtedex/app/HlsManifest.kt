package com.galtedex.app

import java.net.URI
import okhttp3.Response

/**
 * Resolves the manifestUrl a playback session returns against the API base, so a server may answer
 * with a path ("/media/…") on its own host; an absolute URL is kept as given.
 */
internal fun routePlaybackUrl(url: String, base: String): String =
    runCatching { URI("$base/").resolve(url.trim()).toString() }.getOrDefault(url)

/** Tells an HLS playlist from a HEAD response: its content type, else a .m3u8 path. */
internal object HlsManifest {
    private val types = setOf("application/vnd.apple.mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl")

    fun looksLike(response: Response): Boolean {
        val type = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
        if (type in types) return true
        // Servers often label playlists as octet-stream or text/plain; the path then decides.
        return (type == null || type == "application/octet-stream" || type == "text/plain") &&
            response.request.url.encodedPath.lowercase().endsWith(".m3u8")
    }
}
