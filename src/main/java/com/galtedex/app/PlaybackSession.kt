package com.galtedex.app

import java.time.Instant

/** A minted playback session; ownerToken records the account token that opened it, if any. */
data class PlaybackSession(
    val manifestUrl: String,
    val sessionId: String,
    val expiresAt: Instant,
    val qualities: List<Quality>,
    val defaultQuality: String,
    val viewingId: String? = null,
    val ownerToken: String? = null,
)
