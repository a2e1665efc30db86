/*
 * Pure helpers that turn gesture fractions into clamped seek positions and level values.
 */
package com.galtedex.app

import kotlin.math.roundToLong

internal fun gestureSeekPosition(initial: Long, duration: Long, fraction: Float): Long {
    if (duration <= 0L) return 0L
    // Example: initial 30000, duration 100000, fraction 0.25 gives 55000; fraction -0.5 gives
    // -20000, clamped to 0.
    val step = if (fraction.isFinite()) fraction.coerceIn(-1f, 1f).toDouble() else 0.0
    return (initial.coerceIn(0L, duration) + duration * step).roundToLong().coerceIn(0L, duration)
}

internal fun adjustedLevel(initial: Float, delta: Float, minimum: Float = 0f): Float =
    (initial + delta).coerceIn(minimum, 1f)
