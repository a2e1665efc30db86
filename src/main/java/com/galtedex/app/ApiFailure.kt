package com.galtedex.app

/**
 * An API call that failed with a server or client error code. requestId comes from the body or the
 * X-Request-Id header; retryAfterSeconds is set for RATE_LIMITED.
 */
class ApiFailure(
    val code: String,
    val requestId: String?,
    val status: Int? = null,
    val retryAfterSeconds: Int? = null,
) : Exception(code)
