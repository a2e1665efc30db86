/*
 * Turns OkHttp's callback-based enqueue into a suspending call. The caller gets an ApiHttpResponse
 * built from the status, the body text and three headers, or the transport or read exception is
 * thrown. Cancelling the coroutine cancels the Call.
 */
package com.galtedex.app

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.awaitApiResponse(): ApiHttpResponse = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, exception: IOException) {
            continuation.resumeWithException(exception)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // use closes the response even if reading the body throws. A missing body becomes
                // an empty string.
                continuation.resume(response.use {
                    ApiHttpResponse(
                        it.code, it.body?.string().orEmpty(), it.header("X-Request-Id"),
                        it.header("Retry-After"), it.header("Link")
                    )
                })
            } catch (exception: Exception) {
                continuation.resumeWithException(exception)
            }
        }
    })
}
