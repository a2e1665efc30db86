/*
 * Decides whether a failed API call may be retried and runs a suspending request with at most one
 * retry. execute calls request, and when it throws, asks retryable whether to try again after a
 * pause. POST calls get a single attempt. Cancellation is checked before each attempt and again
 * after a failure, so a cancelled coroutine stops instead of retrying.
 */
package com.galtedex.app

import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal object ApiRequestPolicy {
    fun retryable(error: Throwable): Boolean = when {
        error is CancellationException -> false
        error is SSLHandshakeException || error is SSLPeerUnverifiedException -> false
        error is IOException -> true
        // ApiFailure retries only on status 408, 500, 502, 503 or 504, or code SERVER_UNAVAILABLE,
        // and never for the listed content-availability codes, even when the status matches.
        error is ApiFailure -> error.code !in setOf(
            "MEDIA_UNAVAILABLE",
            "SERIES_NOT_FOUND",
            "EPISODE_NOT_FOUND",
            "RIGHTS_EXPIRED",
            "REGION_BLOCKED",
        ) && (error.status in setOf(408, 500, 502, 503, 504) || error.code == "SERVER_UNAVAILABLE")
        else -> false
    }

    suspend fun <T> execute(
        post: Boolean = false,
        detail: Boolean = false,
        pause: suspend (Long) -> Unit = { delayMillis -> delay(delayMillis) },
        request: suspend () -> T,
    ): T {
        val attempts = if (post) 1 else 2
        repeat(attempts) { attempt ->
            coroutineContext.ensureActive()
            try {
                return request()
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                // The last attempt rethrows whatever failed; with two attempts only attempt 0 can
                // pause, so the wait is 750 shl 0 = 750 ms.
                if (attempt == attempts - 1 || !retryable(error)) throw error
                // Exponential backoff starting at 750 ms
                pause(750L shl attempt)
            }
        }
        error("Unreachable retry state")
    }
}
