/*
 * Tracks one playback view and reports its events through send, tagged with a random view id.
 * request starts the view and frame reports time to first frame. playing and progress add up
 * active play time, sent as watch_ms once 10 seconds are pending or when play pauses. play_10s and
 * complete fire at most once per view. restart closes the current view and opens one with a fresh
 * id.
 */
package com.galtedex.app

import java.util.UUID

class OpsPlayback(
  private val now: () -> Long,
  private val send: (type: String, viewId: String, value: Long?, label: String?) -> Unit,
) {
  private var id = UUID.randomUUID().toString()
  val viewId get() = id
  private var requestedAt: Long? = null
  private var first = false
  private var activeSince: Long? = null
  private var played = 0L
  private var sent = 0L
  private var counted = false
  private var reachedEnd = false
  private var completed = false
  private var bufferAt: Long? = null
  private var lastSpeed = 1f
  private var castStarted = false
  private var stopped = false

  fun event(type: String, value: Long? = null, label: String? = null) = send(type, id, value, label)

  fun request(click: Long? = null) {
    // Only the first request per view counts; a click time, if given, is used as the start instead
    // of now().
    if (requestedAt != null) return
    requestedAt = click ?: now()
    event("play_request")
  }

  fun frame(offline: Boolean) {
    // first_frame is the delay from the request, e.g. request at 1000 and first frame at 1800
    // gives 800.
    val start = requestedAt ?: return
    if (first) return
    first = true
    event("first_frame", now() - start)
    if (offline) event("offline_play")
  }

  fun playing(active: Boolean) {
    if (active) {
      if (activeSince == null) activeSince = now()
      stopped = false
      return
    }
    if (activeSince != null) {
      advance()
      activeSince = null
      flush()
    }
  }

  private fun advance() {
    val start = activeSince ?: return
    val current = now()
    // A clock going backwards adds nothing, and moving activeSince forward keeps each interval
    // from being counted twice.
    played += (current - start).coerceAtLeast(0)
    activeSince = current
    if (!counted && played >= 10_000) {
      counted = true
      event("play_10s")
    }
    // Needs both 10 s of play and a position past 90%, in either order.
    if (counted && reachedEnd && !completed) {
      completed = true
      event("complete")
    }
    if (played - sent >= 10_000) flush()
  }

  fun progress(position: Long, duration: Long) {
    // E.g. a duration of 60000 marks the end from position 54000; a duration of zero never does.
    if (duration > 0 && position >= duration * 0.9) reachedEnd = true
    advance()
  }

  fun buffering(active: Boolean) {
    if (active && first && bufferAt == null) bufferAt = now()
    if (!active && bufferAt != null) {
      val time = bufferAt!!
      bufferAt = null
      event("stall_ms", now() - time)
    }
  }

  fun speed(value: Float) {
    // A return to 1x is not reported, and the same speed is not reported twice in a row.
    if (value != 1f && value != lastSpeed) event("speed", label = value.toString())
    lastSpeed = value
  }

  fun castRequest() {
    // Lets the next castPlaying send cast_play again.
    castStarted = false
    event("cast_request")
  }

  fun castPlaying() {
    if (castStarted) return
    castStarted = true
    event("cast_play")
    frame(false)
  }

  private fun flush() {
    val delta = played - sent
    if (delta > 0) {
      sent = played
      event("watch_ms", delta)
    }
  }

  fun stop() {
    if (!first || stopped) return
    stopped = true
    event("play_stop")
  }

  fun finish() {
    playing(false)
    // Pausing first adds the pending play time, so this flush sends it before play_stop.
    buffering(false)
    flush()
    stop()
  }

  fun restart() {
    finish()
    // finish already cleared activeSince and bufferAt.
    id = UUID.randomUUID().toString()
    requestedAt = null
    first = false
    played = 0L
    sent = 0L
    counted = false
    reachedEnd = false
    completed = false
    castStarted = false
    lastSpeed = 1f
    stopped = false
    request()
  }
}
