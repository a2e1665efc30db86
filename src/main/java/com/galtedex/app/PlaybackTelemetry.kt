package com.galtedex.app

import java.util.UUID

/**
 * Heartbeats of one viewing: the watch time played so far, the position and duration, numbered by
 * a rising sequence. Nothing is sent until a session's viewingId is bound (anonymous sessions have
 * none). send takes (viewingId, sequence, watchMs, position, duration, completed, owner, startedAt),
 * the arguments of AccountManager.playback.
 */
class PlaybackTelemetry(
    private val send: (String, Long, Long, Long, Long, Boolean, String?, Long) -> Unit,
) {
    /** Sent with each playback-session request, so the server ties the sessions of this view together. */
    val clientViewId: String = UUID.randomUUID().toString()
    private var viewingId: String? = null
    private var owner: String? = null
    private var sequence = 0L
    private var watchMs = 0L
    private var startedAt = 0L

    /** A renewed or re-requested session may bring another viewing; its sequence starts again. */
    fun bind(viewingId: String?, owner: String?) {
        if (viewingId != this.viewingId) sequence = 0L
        this.viewingId = viewingId
        this.owner = owner
    }

    /** Counts the measured interval as watch time while playing. */
    fun tick(elapsedMs: Long, playing: Boolean) {
        if (!playing || elapsedMs <= 0) return
        if (startedAt == 0L) startedAt = System.currentTimeMillis()
        watchMs += elapsedMs
    }

    /** Playback (local or on a device) starts at position: the first heartbeat of the viewing. */
    fun start(position: Long, duration: Long) {
        if (startedAt == 0L) startedAt = System.currentTimeMillis()
        report(position, duration, false)
    }

    fun report(position: Long, duration: Long, completed: Boolean) {
        val id = viewingId ?: return
        if (startedAt == 0L) startedAt = System.currentTimeMillis()
        send(id, ++sequence, watchMs, position, duration, completed, owner, startedAt)
    }

    /** Watching again from the start counts as a new viewing of the same view. */
    fun restart() {
        watchMs = 0L
        startedAt = 0L
    }
}

/** Ended playback, or a position within the last 5 seconds (or 98%) of a known duration, counts as watched. */
internal fun shouldMarkCompleted(position: Long, duration: Long, ended: Boolean): Boolean =
    ended || duration > 0 && (position >= duration - 5_000 || position >= duration * 98 / 100)
