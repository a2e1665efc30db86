/*
 * Holds one HTTP reply: its status, body text and three optional headers.
 */
package com.galtedex.app

data class ApiHttpResponse(
    val status: Int,
    val body: String,
    val requestId: String?,
    val retryAfter: String?,
    val link: String?
)
