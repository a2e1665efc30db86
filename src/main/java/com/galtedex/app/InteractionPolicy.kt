/*
 * Holds animation durations, gesture thresholds and spring math for card motion, pull resistance
 * and swipe-to-delete.
 */
package com.galtedex.app

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

internal object InteractionPolicy {
    const val CARD_MS = 520
    const val CONTENT_MS = 220
    const val SEGMENT_MS = 280
    const val SWIPE_THRESHOLD = .40f
    const val RESISTANCE = .55f

    fun dampingRatio(damping: Float, stiffness: Float): Float =
        damping / (2f * sqrt(stiffness))

    /**
     * Step response of an underdamped unit-mass spring, which needs stiffness above (damping/2)²;
     * otherwise sqrt yields NaN. With 26 and 180, decay is 13 and 169 < 180.
     */
    fun springResponse(seconds: Float, damping: Float, stiffness: Float): Float {
        val decay = damping / 2f
        val damped = sqrt(stiffness - decay * decay)
        val envelope = exp(-decay * seconds)
        val angle = seconds * damped
        return 1f - envelope * (cos(angle) + decay / damped * sin(angle))
    }

    /**
     * Dividing by the response at 0.52 s makes fraction 1 land exactly on 1.
     */
    fun cardProgress(fraction: Float): Float =
        if (fraction <= 0f) 0f
        else if (fraction >= 1f) 1f
        else springResponse(0.52f * fraction, 26f, 180f) / springResponse(0.52f, 26f, 180f)

    /**
     * Approaches limit but never reaches it, and a distance equal to limit gives about 42% of it.
     */
    fun resistedPull(distance: Float, limit: Float): Float =
        if (distance <= 0f || limit <= 0f) 0f else limit * (1f - exp(-RESISTANCE * distance / limit))

    /**
     * Only a leftward swipe beyond 40% of the width reveals delete, so offset -50 on width 100
     * does.
     */
    fun revealDelete(offset: Float, width: Float): Boolean =
        width > 0f && -offset > width * SWIPE_THRESHOLD
}
