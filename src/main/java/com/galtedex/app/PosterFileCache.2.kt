package com.galtedex.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

const val PosterFreshMillis = 604_800_000L
const val PosterRetryMillis = 900_000L
const val MaxPosterBytes = 10_000_000L

internal fun posterFileKey(url: String): String =
    MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") {
        "%02x".format(it)
    }

internal fun fetchPoster(url: String, target: File, previous: PosterHeaders): PosterResponse {
    val connection = URL(url).run {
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
        if (connection.url.protocol != "https") throw IOException("Unexpected poster redirect")
        val headers = PosterHeaders(connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"))
        when {
            status == HttpURLConnection.HTTP_NOT_MODIFIED -> PosterResponse(true, headers)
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
