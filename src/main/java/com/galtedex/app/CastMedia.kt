package com.galtedex.app

import java.time.Instant

/** The media handed to a TV: its link (valid until expiresAt), MIME type, title and history key. */
data class CastMedia(
    val url: String,
    val mime: String,
    val title: String,
    val expiresAt: Instant,
    val mediaKey: String,
)
